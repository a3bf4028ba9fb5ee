package uk.ac.mitedor.timetables2

import android.database.Cursor
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService

@RunWith(RobolectricTestRunner::class)
class ContentProviderTest {
    private val items = Uri.parse("content://timetable_data/items")

    /**
     * Reads one column from every row into a list and closes the cursor through use.
     * getColumnIndexOrThrow fails the test if the column is absent.
     */
    private fun Cursor.column(name: String) = use { c -> (0 until c.count).map { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(name)) } }

    /** Another app queries content://timetable_data/items with a selection and arguments; other URIs answer null. */
    @Test
    fun otherAppQueriesStoredItems() {
        val app = Host.start()
        signIn(app)
        // Loads the timetable on the IO dispatcher first, so the provider has rows to return.
        runBlocking(Dispatchers.IO) { TimetablesWebService(app).updateTimetableDirect() }
        val found = app.contentResolver.query(items, null, "activityType = ? AND moduleId = ?", arrayOf("Lecture", "COMP101"), null)!!
        // No sort order is given here, so the names are sorted before comparing.
        assertEquals(listOf("COMP101/LEC/05", "COMP101/LEC/06", "COMP101/LEC/07"), found.column("activityName").sorted())
        // A sort order, and placeholders with no spaces around them
        assertEquals(listOf("COMP101/LEC/07", "COMP101/LEC/06", "COMP101/LEC/05"), app.contentResolver.query(items, null,
            "activityType=? AND moduleId=?", arrayOf("Lecture", "COMP101"), "activityName DESC")!!.column("activityName"))
        assertNull(app.contentResolver.query(Uri.parse("content://timetable_data/other"), null, null, null, null))
    }

    /** Each " ? " token takes its argument as an escaped SQL string: quotes and SQL inside an argument match only literally. */
    @Test
    fun selectionArgumentsAreEscaped() {
        val app = Host.start()
        signIn(app)
        runBlocking(Dispatchers.IO) { TimetablesWebService(app).updateTimetableDirect() }
        val resolver = app.contentResolver
        // Both arguments must match nothing. If the quote ended the SQL string, the first argument
        // would match every row and the second would run a delete.
        assertEquals(0, resolver.query(items, null, "activityType = ?", arrayOf("x' OR '1'='1"), null)!!.use { it.count })
        assertEquals(0, resolver.query(items, null, "activityType = ?", arrayOf("Lecture'; DELETE FROM TimetableItem; --"), null)!!.use { it.count })
        // "it's" contains a quote, yet the query still runs and keeps the one seminar whose week
        // differs from that text.
        assertEquals(listOf("Calculus Seminar"),
            resolver.query(items, null, "activityType = ? AND week != ?", arrayOf("Seminar", "it's"), null)!!.column("activityDescription"))
    }
}
