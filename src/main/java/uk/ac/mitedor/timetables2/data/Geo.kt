/*
 * Pairs a list of Geometry values with a type string; Building holds one as its geo field.
 */
package uk.ac.mitedor.timetables2.data

data class Geo(
    val geometries: List<Geometry>,
    val type: String
)
