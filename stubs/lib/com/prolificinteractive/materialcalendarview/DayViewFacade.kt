// Stand-in for com.prolificinteractive.materialcalendarview.DayViewFacade (MaterialCalendarView
// 2.0.x, not served by the registry). Own code written from its callers in src/main/java (the
// decorators in model/); only the members they call.
package com.prolificinteractive.materialcalendarview

import android.graphics.drawable.Drawable

/**
 * What decorators have set for one day cell. Each setter replaces what an earlier decorator set.
 */
class DayViewFacade internal constructor() {

    internal var backgroundDrawable: Drawable? = null
        private set

    internal var selectionDrawable: Drawable? = null
        private set

    /**
     * Drawn behind the day's number whether or not the day is selected.
     */
    fun setBackgroundDrawable(drawable: Drawable) {
        backgroundDrawable = drawable
    }

    /**
     * Drawn behind the day's number, over the background, while the day is selected.
     */
    fun setSelectionDrawable(drawable: Drawable) {
        selectionDrawable = drawable
    }
}
