package uk.ac.mitedor.timetables2.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.ac.mitedor.timetables2.data.Item
import uk.ac.mitedor.timetables2.data.Schedule
import uk.ac.mitedor.timetables2.data.TimePeriod
import uk.ac.mitedor.timetables2.data.TimetableData
import uk.ac.mitedor.timetables2.data.User
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.Host

/** The clash and back-to-back rules TimetableDataUtils applies when it stores a downloaded timetable. */
@RunWith(RobolectricTestRunner::class)
class TimetableDataUtilsTest {
    @Before
    fun reset() = Host.newProcess()

    private fun item(id: String, start: String, end: String, mins: Int = 60, allDay: Boolean = false) =
        Item(id, id, id, "LEC", allDay.toString(), emptyList(), "COMP", "Computer Science", end, mins.toString(),
            emptyList(), "Module", "COMP101", "", start, "", id, false, null, null, null, null, 2)

    private fun data(vararg days: Pair<String, List<Item>>) =
        TimetableData(days.map { Schedule(it.second, it.first, "1", it.first) }, User("A Student", "1"), "OK",
            TimePeriod("2024-03-10", "2024-03-04"))

    /** Stores [timetable] as a download does and answers uniqueId -> (isB2B, isClash) of what is stored. */
    private fun store(timetable: TimetableData) = runBlocking(Dispatchers.IO) {
        val ctx = RuntimeEnvironment.getApplication()
        TimetableDataUtils.suspendPopulateDatabase(ctx, timetable)
        TimetableDatabase.getDatabase(ctx).TimetableItemDao().getAllDirect().associate { it.uniqueId to (it.isB2B to it.isClash) }
    }

    @Test
    fun clashAndBackToBackRules() {
        val flags = store(data(
            // back to back; a3 starts when b3 ends, but on another day
            "2024-03-04" to listOf(item("a1", "09:00", "10:00"), item("a2", "10:00", "11:00"), item("a3", "12:00", "13:00")),
            // same start, same end, overlap
            "2024-03-05" to listOf(item("b1", "09:00", "10:00"), item("b2", "09:00", "09:30"),
                item("b3", "11:00", "12:00"), item("b4", "11:30", "12:00"),
                item("b5", "13:00", "14:00"), item("b6", "13:30", "14:30")),
            // an event of 6 hours clashes with nothing, but is still back to back
            "2024-03-06" to listOf(item("c1", "09:00", "15:00", 360), item("c2", "10:00", "11:00"),
                item("c3", "15:00", "16:00"), item("c4", "09:00", "10:00")),
            // an all-day event is neither, and counts for no other event
            "2024-03-07" to listOf(item("d1", "10:00", "11:00", allDay = true), item("d2", "10:00", "11:00"),
                item("d3", "11:00", "12:00")),
            // one event within another: both clash
            "2024-03-08" to listOf(item("e1", "09:00", "12:00", 180), item("e2", "10:00", "11:00"))))
        val n = false to false
        val b2b = true to false
        val clash = false to true
        assertEquals(mapOf("a1" to b2b, "a2" to b2b, "a3" to n,
            "b1" to clash, "b2" to clash, "b3" to clash, "b4" to clash, "b5" to clash, "b6" to clash,
            "c1" to b2b, "c2" to b2b, "c3" to b2b, "c4" to b2b,
            "d1" to n, "d2" to b2b, "d3" to b2b, "e1" to clash, "e2" to clash), flags)

        // A new download replaces the stored items: those it no longer lists are removed, the flags recomputed.
        assertEquals(mapOf("a1" to n, "b1" to n), store(data("2024-03-04" to listOf(item("a1", "09:00", "10:00")),
            "2024-03-05" to listOf(item("b1", "09:00", "10:00")))))
    }
}
