/*
 * Defines the Room database holding TimetableItem rows at schema version 4 and hands out one
 * shared instance per process. getDatabase builds it lazily with double-checked locking and
 * registers three migrations, so a stored database at version 1, 2 or 3 is upgraded step by step
 * when opened.
 */
package uk.ac.mitedor.timetables2.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Database used for storing timetable data. The only
 * table is [TimetableItem].
 */
@Database(entities = [TimetableItem::class], version = 4, exportSchema = false)
abstract class TimetableDatabase: RoomDatabase() {
    /**
     * Get the DAO
     */
    abstract fun TimetableItemDao(): TimetableItemDao

    companion object {
        /**
         * Volatile so a thread reading INSTANCE outside the lock sees an instance written by
         * another thread.
         */
        @Volatile
        private var INSTANCE: TimetableDatabase? = null

        /**
         * Migrate from version 1 to 2: add remote lecture columns
         */
        private val migration_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get 0 for isRemote from the default, since NOT NULL needs a value;
                // the other added columns are nullable and start null.
                database.execSQL("ALTER TABLE `TimetableItem` ADD COLUMN `isRemote` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE `TimetableItem` ADD COLUMN `remoteType` TEXT")
                database.execSQL("ALTER TABLE `TimetableItem` ADD COLUMN `remoteText1val` TEXT")
                database.execSQL("ALTER TABLE `TimetableItem` ADD COLUMN `auth` TEXT")
                database.execSQL("ALTER TABLE `TimetableItem` ADD COLUMN `remoteUrl` TEXT")
            }
        }

        /**
         * Migrate from version 2 to 3: rename remoteText1val -> remoteText1
         */
        private val migration_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Dropping and recreating discards every stored row; the new table has remoteText1
                // in place of remoteText1val.
                database.execSQL("DROP TABLE `TimetableItem`")
                database.execSQL("CREATE TABLE `TimetableItem` (`uniqueId` TEXT NOT NULL, `activityDescription` TEXT NOT NULL, `activityId` TEXT NOT NULL, `activityName` TEXT NOT NULL, `activityType` TEXT NOT NULL, `academics` TEXT, `allDayActivity` INTEGER NOT NULL, `departmentHostKey` TEXT NOT NULL, `departmentName` TEXT NOT NULL, `endTime` TEXT NOT NULL, `eventDurationMins` TEXT NOT NULL, `locations` TEXT NOT NULL, `moduleDescription` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `moduleUrl` TEXT NOT NULL, `startTime` TEXT NOT NULL, `dateDescription` TEXT NOT NULL, `streamId` TEXT, `isB2B` INTEGER NOT NULL, `isClash` INTEGER NOT NULL, `date` TEXT NOT NULL, `week` TEXT NOT NULL, `isRemote` INTEGER NOT NULL, `remoteType` TEXT, `remoteText1` TEXT, `auth` TEXT, `remoteUrl` TEXT, PRIMARY KEY(`uniqueId`))")
            }
        }

        /**
         * Migrate from version 3 to 4: add column `deliveryType`
         */
        private val migration_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get deliveryType 0 from the default.
                database.execSQL("ALTER TABLE `TimetableItem` ADD COLUMN `deliveryType` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Add migrations and build the database.
         */
        fun getDatabase(context: Context): TimetableDatabase {
            // Fast path: returns the built instance without taking the lock.
            return INSTANCE
                ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both saw null build the
                // database only once; applicationContext keeps the singleton from holding a
                // shorter-lived context such as an Activity.
                val instance = INSTANCE ?: Room
                    .databaseBuilder(context.applicationContext,
                        TimetableDatabase::class.java,
                        "timetable_database").addMigrations(migration_1_2, migration_2_3, migration_3_4).build()
                INSTANCE = instance
                instance
            }

        }
    }
}
