/*
 * Client token and user type, with a mutable username that defaults to empty.
 */
package uk.ac.mitedor.timetables2.data

import java.io.Serializable

data class TokenResult(var username: String = "", val userType: String, val clientToken: String) : Serializable
