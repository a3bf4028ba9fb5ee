/*
 * Holds a shape's coordinates, properties and type, with coordinates left untyped.
 */
package uk.ac.mitedor.timetables2.data

data class Geometry(
    val coordinates: List<Any>,
    val properties: Properties,
    val type: String
)
