/*
 * Wraps the single disabledGo string that Building keeps as its disability access information.
 */
package uk.ac.mitedor.timetables2.data

data class DisabilityAccessInfo(
    val disabledGo: String
)
