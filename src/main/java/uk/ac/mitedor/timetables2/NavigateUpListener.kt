/*
 * Adapts a Boolean-returning function to the navigate-up callback, returning whatever the function
 * returns.
 */
package uk.ac.mitedor.timetables2

import androidx.navigation.ui.AppBarConfiguration

class NavigateUpListener(private val function: () -> Boolean) :
    AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean {
        return function.invoke()
    }
}
