package uk.ac.mitedor.timetables2.data

/**
 * The properties of a Geometry; a type of "marker" marks the point a building is shown at.
 */
data class Properties(
    val type: String
)
