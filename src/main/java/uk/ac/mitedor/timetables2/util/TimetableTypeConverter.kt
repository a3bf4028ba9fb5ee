/*
 * Converts lists of Location, Staff and Academic to and from JSON strings with Gson, and converts
 * Date to and from text. Each list conversion builds its own Gson instance, so the only shared
 * state is sdf. sdf parses text in the shape that Date.toString produces.
 */
package uk.ac.mitedor.timetables2.util

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.ac.mitedor.timetables2.data.Academic
import uk.ac.mitedor.timetables2.data.Location
import uk.ac.mitedor.timetables2.data.Staff

class TimetableTypeConverter {
    /**
     * SimpleDateFormat keeps internal state while parsing, so it is used only inside the
     * synchronized stringToDate.
     */
    val sdf = SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH)

    fun locationsFromString(input: String): List<Location> {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Location
        // objects rather than generic maps.
        val type = object : TypeToken<List<Location>>() {}.type
        return Gson().fromJson(input, type)
    }

    fun locationsToString(input: List<Location>): String {
        return Gson().toJson(input)
    }

    fun staffFromString(input: String): List<Staff> {
        val type = object : TypeToken<List<Staff>>() {}.type
        return Gson().fromJson(input, type)
    }

    fun staffToString(input: List<Staff>): String {
        return Gson().toJson(input)
    }

    fun stringToAcademics(input: String): List<Academic> {
        val type = object : TypeToken<List<Academic>>() {}.type
        return Gson().fromJson(input, type)
    }

    /**
     * A null list is written as "[]", so stringToAcademics later reads it back as an empty list
     * instead of failing.
     */
    fun academicsToString(input: List<Academic>?): String {
        return if (input != null)
            Gson().toJson(input)
        else
            "[]"
    }

    fun dateToString(date: Date): String {
        // Date.toString uses English day and month names and a zone abbreviation, which is the
        // shape the English-locale sdf pattern parses.
        return date.toString()
    }

    /**
     * Unparseable input is logged and mapped to Date(0), the epoch, instead of throwing.
     * Synchronized because the one sdf serves every thread that reads through the same DAO.
     */
    @Synchronized
    fun stringToDate(dateStr: String): Date {
        return try {
            sdf.parse(dateStr)
        } catch (e: Exception) {
            Log.e("BAD DATE", dateStr)
            e.printStackTrace()
            Date(0)
        }
    }
}
