package uk.ac.mitedor.timetables2.model

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager

class TooltipViewModel(ctx: Context) : ViewModel() {

    val pref = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val currentlyShownSet = HashSet<Tooltip>()
    val currentlyShown: Set<Tooltip>
        get() {
            return currentlyShownSet
        }

    private val toBeShown = HashSet<Tooltip>()

    /**
     * A tip with no stored flag counts as unseen, so a fresh install queues every tip.
     */
    init {
        Tooltip.values().forEach { tip ->
            val seen = pref.getBoolean(tip.key, false)
            if (!seen) toBeShown.add(tip)
        }
    }

    /**
     * Defines the available tooltips. Key is the key of the shared preference for storing the seen
     * preference.
     */
    enum class Tooltip(val key: String) {
        /**
         * These keys are stored in preferences; renaming one makes its tip show again.
         */
        ONCAMPUS("seenOnCampus"),
        ONLINE("seenOnline"),
        B2B("seenB2B"),
        CLASH("seenClash");
    }

    /**
     * Flag a tooltip as visible. Should be done by the view before queueing the tooltip to show.
     *
     * @param tip The tooltip to flag as visible or not.
     */
    fun setVisible(tip: Tooltip) {
        currentlyShownSet.add(tip)
    }

    /**
     * Clear the set of currently shown tooltips.
     */
    fun clearVisible() {
        currentlyShownSet.clear()
    }

    /**
     * Check whether a given tooltip should be shown.
     *
     * @param tip The tooltip to check
     */
    fun shouldShow(tip: Tooltip): Boolean {
        // A tip on screen is not offered again until clearVisible, and a seen tip never again.
        return !currentlyShownSet.contains(tip) && toBeShown.contains(tip)
    }

    /**
     * Set a given tooltip as having been seen.
     *
     * @param tip The tooltip to set as seen.
     */
    fun setSeen(tip: Tooltip) {
        // Both sets are cleared first so shouldShow is false at once, since apply() writes
        // asynchronously.
        toBeShown.remove(tip)
        currentlyShownSet.remove(tip)
        with(pref.edit()) {
            putBoolean(tip.key, true)
            apply()
        }
    }

}
