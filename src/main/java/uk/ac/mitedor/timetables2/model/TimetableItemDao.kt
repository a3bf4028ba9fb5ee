/*
 * Room data access for the TimetableItem table. Reads come as LiveData for the UI to observe, or
 * as direct or suspend calls that return results once. The day and range queries order rows by
 * startMinutes, inserts replace conflicting rows, and deletes work by entity or by ID.
 */
package uk.ac.mitedor.timetables2.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.Date

/**
 * Defines the Data Access Object (DAO) interface for the Timetable-Item SQLite table.
 */
@Dao
interface TimetableItemDao {
    /**
     * The window is [d, d + 86400000), which is 24 × 60 × 60 × 1000 milliseconds, so d should be
     * the start of a day.
     */
    @Query("SELECT * FROM TimetableItem WHERE startDate >= :d AND startDate < :d + 86400000 ORDER BY startMinutes ASC")
    fun getItemsForDate(d: Date): LiveData<List<TimetableItem>>

    /**
     * This is the same one-day query as a suspend function, for callers such as DailyAlarmReciever
     * that run inside a coroutine.
     */
    @Query("SELECT * FROM TimetableItem WHERE startDate >= :d AND startDate < :d + 86400000 ORDER BY startMinutes ASC")
    suspend fun getItemsForDateSuspend(d: Date): MutableList<TimetableItem>

    /**
     * The range is half-open, so items starting exactly at end are excluded.
     */
    @Query("SELECT * FROM TimetableItem WHERE startDate >= :start AND startDate < :end ORDER BY startMinutes ASC")
    fun getItemsInRange(start: Date, end: Date): LiveData<List<TimetableItem>>

    @get:Query("SELECT * FROM TimetableItem ORDER BY startDate ASC, startMinutes ASC")
    val allItems: LiveData<List<TimetableItem>>

    @Query("SELECT * FROM TimetableItem")
    fun getAllDirect(): List<TimetableItem>

    @Query("SELECT * FROM TimetableItem where ID = :id")
    fun getItem(id: String): LiveData<TimetableItem>

    @Query("SELECT * FROM TimetableItem where ID = :id")
    fun getItemDirect(id: String): TimetableItem

    @Query("DELETE FROM TimetableItem")
    suspend fun deleteAll()

    /**
     * With REPLACE, an item whose key already exists overwrites the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addItem(item: TimetableItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addItem(vararg item: TimetableItem)

    @Update
    fun updateItem(item: TimetableItem)

    @Delete
    fun delete(vararg item: TimetableItem)

    @Query("DELETE FROM TimetableItem WHERE ID = :id")
    fun delete(id: String)
}
