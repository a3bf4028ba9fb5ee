/*
 * Checks that TimetableTypeConverter's list and date conversions round-trip: each value is written
 * with one converter, read back with its inverse and must equal the original, with dates checked
 * in London winter and summer time.
 */
package uk.ac.mitedor.timetables2.util

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.ac.mitedor.timetables2.data.Academic
import uk.ac.mitedor.timetables2.data.Location
import uk.ac.mitedor.timetables2.data.Staff

/** What Room stores through TimetableTypeConverter must read back the same. */
@RunWith(RobolectricTestRunner::class)
class TimetableTypeConverterTest {
    private val c = TimetableTypeConverter()

    @Test
    fun listsRoundTrip() {
        // The two locations differ in the boolean and in a null versus non-null last field, so
        // both shapes must survive the round trip.
        val locations = listOf(Location("Central Teaching Hub, Lecture Theatre A", false, "https://maps.example/cth", "CTH", null),
            Location("Online", true, "", "", "<a href=\"https://meet.example/x\">Join</a>"))
        assertEquals(locations, c.locationsFromString(c.locationsToString(locations)))
        val academics = listOf(Academic("Dr A Lecturer", "a.lecturer@university.example", "0151 000 0000"))
        assertEquals(academics, c.stringToAcademics(c.academicsToString(academics)))
        // A null academics list reads back as an empty list, not null.
        assertEquals(emptyList<Academic>(), c.stringToAcademics(c.academicsToString(null)))
        val staff = listOf(Staff("Dr B Tutor", "b.tutor@university.example", ""))
        assertEquals(staff, c.staffFromString(c.staffToString(staff)))
    }

    @Test
    fun datesRoundTripInSummerAndWinterTime() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
            for (month in listOf(Calendar.MARCH, Calendar.JUNE)) {
                // clear() zeroes every time field, so the Date is local midnight.
                val day = Calendar.getInstance().apply { clear(); set(2024, month, 4) }.time
                assertEquals(day, c.stringToDate(c.dateToString(day)))
            }
            // A bare yyyy-MM-dd string does not read as that day; stringToDate answers the epoch
            // for it.
            assertEquals(Date(0), c.stringToDate("2024-03-04"))
        } finally {
            // Restores the default zone so later tests in the same JVM do not run on London time.
            TimeZone.setDefault(zone)
        }
    }
}
