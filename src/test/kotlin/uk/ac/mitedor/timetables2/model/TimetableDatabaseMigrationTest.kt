package uk.ac.mitedor.timetables2.model

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.ac.mitedor.timetables2.Host
import uk.ac.mitedor.timetables2.util.TimetableTypeConverter

/** A database file left by an older version of the app opens through TimetableDatabase's migrations. */
@RunWith(RobolectricTestRunner::class)
class TimetableDatabaseMigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The version 1 table's columns; version 3 adds five more for remote delivery.
     */
    private val v1Columns = "`uniqueId` TEXT NOT NULL, `activityDescription` TEXT NOT NULL, `activityId` TEXT NOT NULL, " +
        "`activityName` TEXT NOT NULL, `activityType` TEXT NOT NULL, `academics` TEXT, `allDayActivity` INTEGER NOT NULL, " +
        "`departmentHostKey` TEXT NOT NULL, `departmentName` TEXT NOT NULL, `endTime` TEXT NOT NULL, " +
        "`eventDurationMins` TEXT NOT NULL, `locations` TEXT NOT NULL, `moduleDescription` TEXT NOT NULL, " +
        "`moduleId` TEXT NOT NULL, `moduleUrl` TEXT NOT NULL, `startTime` TEXT NOT NULL, `dateDescription` TEXT NOT NULL, " +
        "`streamId` TEXT, `isB2B` INTEGER NOT NULL, `isClash` INTEGER NOT NULL, `date` TEXT NOT NULL, `week` TEXT NOT NULL"
    private val v3Columns = "$v1Columns, `isRemote` INTEGER NOT NULL, `remoteType` TEXT, `remoteText1` TEXT, `auth` TEXT, `remoteUrl` TEXT"
    /**
     * A fixed instant, written through the app's own type converter so that it reads back equal to
     * day.
     */
    private val day = Date(1709596800000)

    @Before
    fun reset() = Host.newProcess()

    /** Writes the file an old version left: its table at [version] with one row of [values] (ending with extra ones). */
    private fun oldDatabase(version: Int, columns: String, extra: List<Any?>) {
        // The file is written under the name timetable_database that getDatabase opens, so its
        // folder is created first.
        val file = app.getDatabasePath("timetable_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `TimetableItem` ($columns, PRIMARY KEY(`uniqueId`))")
            // The values follow the version 1 column order; extra fills the columns a later
            // version added.
            val values = listOf<Any?>("COMP101-LEC-07", "Lecture", "COMP101-LEC-07", "COMP101/LEC/07", "LEC", "[]", 0, "COMP",
                "Computer Science", "10:00", "60", "[]", "Introduction to Programming", "COMP101", "", "09:00", "Monday",
                "", 1, 0, TimetableTypeConverter().dateToString(day), "1") + extra
            // One ? per value binds each as its own type, so text, numbers and nulls go in
            // unchanged.
            execSQL("INSERT INTO `TimetableItem` VALUES (${values.joinToString { "?" }})", values.toTypedArray())
            // SQLite's user_version is what Room reads to choose the migrations, starting from
            // this version.
            this.version = version
            close()
        }
    }

    /** Opens the app's database; answers its column definitions and rows. */
    private fun open(db: TimetableDatabase) = runBlocking(Dispatchers.IO) {
        val columns = db.openHelper.readableDatabase.query("PRAGMA table_info(`TimetableItem`)").use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(1)} ${c.getString(2)} ${c.getInt(3)} ${c.getInt(5)}" else null }.toList()
        }
        columns to db.TimetableItemDao().getAllDirect()
    }

    /**
     * A database Room builds from scratch under the name "fresh" gives the schema a migration must
     * reach.
     */
    private fun freshColumns() = open(Room.databaseBuilder(app, TimetableDatabase::class.java, "fresh").build()).first

    @Test
    fun fromVersion3KeepsItems() {
        // These fill isRemote with 1, remoteType, remoteText1, auth with null and remoteUrl.
        oldDatabase(3, v3Columns, listOf(1, "TEAMS", "Join on Teams", null, "https://meet.example/x"))
        val (columns, items) = open(TimetableDatabase.getDatabase(app))
        assertEquals(freshColumns(), columns)
        val item = items.single()
        // isB2B comes back true from the stored 1; deliveryType has no column in version 3, so 0
        // is the value it has after migration.
        assertEquals(listOf("COMP101-LEC-07", "09:00", "10:00", true, false, day, true, "Join on Teams", "https://meet.example/x", 0),
            listOf(item.uniqueId, item.startTime, item.endTime, item.isB2B, item.isClash, item.date, item.isRemote,
                item.remoteText1, item.remoteUrl, item.deliveryType))
    }

    @Test
    fun fromVersion1MakesTheCurrentTable() {
        oldDatabase(1, v1Columns, emptyList())
        val (columns, items) = open(TimetableDatabase.getDatabase(app))
        assertEquals(freshColumns(), columns)
        // Version 3 dropped and remade the table, so the items come again with the next download.
        assertEquals(0, items.size)
    }
}
