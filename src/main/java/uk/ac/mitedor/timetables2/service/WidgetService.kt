/*
 * Gives the widget host a new ListProvider, built on the application context, for each factory
 * request.
 */
package uk.ac.mitedor.timetables2.service

import android.content.Intent
import android.widget.RemoteViewsService

class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ListProvider(applicationContext, intent)
    }
}
