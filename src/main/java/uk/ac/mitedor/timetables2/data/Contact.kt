/*
 * Holds the email, name and telephone for a building's contact, kept in Building's contact field.
 */
package uk.ac.mitedor.timetables2.data

data class Contact(
    val email: String,
    val name: String,
    val telephone: String
)
