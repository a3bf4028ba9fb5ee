/*
 * Declares util, an empty class with no members.
 */
package uk.ac.mitedor.timetables2.syncadapter

class util
