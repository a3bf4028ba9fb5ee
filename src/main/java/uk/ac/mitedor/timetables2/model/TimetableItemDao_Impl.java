/*
 * Stores, changes and reads TimetableItem rows in one SQLite table through Room, turning each item
 * into 28 bound column values and back again. Writes go through three entity adapters and two
 * shared statements built once in the constructor, and each write runs in a database transaction
 * that commits only if the step finishes without throwing. Reads come in three forms: LiveData
 * that re-runs its query whenever the TimetableItem table is invalidated, coroutine calls that run
 * on a Room executor, and blocking calls that return at once. One TimetableTypeConverter instance
 * turns academics, locations and dates into text on the way in and parses them on the way out, so
 * stored text and query parameters share one format.
 */
package uk.ac.mitedor.timetables2.model;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import uk.ac.mitedor.timetables2.data.Academic;
import uk.ac.mitedor.timetables2.data.Location;
import uk.ac.mitedor.timetables2.util.TimetableTypeConverter;

/**
 * Implements TimetableItemDao over the database passed to the constructor; the adapters and shared
 * statements below are tied to that one database and reused across calls for the life of the
 * instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TimetableItemDao_Impl implements TimetableItemDao {
  // Database handle behind every transaction, query and invalidation lookup in this class; each
  // adapter and shared statement below is built against this same handle.
  private final RoomDatabase __db;

  // Writes whole items with INSERT OR REPLACE, so a row that would break a uniqueness rule is
  // replaced by the new item instead of raising an error.
  private final EntityInsertionAdapter<TimetableItem> __insertionAdapterOfTimetableItem;

  // Deletes by uniqueId alone; every other field of the item passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<TimetableItem> __deletionAdapterOfTimetableItem;

  // Rewrites all 28 columns of the row whose uniqueId equals the item's own uniqueId.
  private final EntityDeletionOrUpdateAdapter<TimetableItem> __updateAdapterOfTimetableItem;

  // Compiled delete-by-id statement, lent out by acquire and handed back by release in
  // delete(String).
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Compiled statement that empties the table, used only by deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // The same converter instance serialises on write and parses on read, so a change to its text
  // formats affects both sides at once; rows written earlier keep the text they were written with.
  private final TimetableTypeConverter __timetableTypeConverter = new TimetableTypeConverter();

  // Builds the three entity adapters and two shared statements against the given database; each
  // one supplies its SQL through createQuery, and the adapters' bind methods fill in the
  // parameters for each item.
  public TimetableItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTimetableItem = new EntityInsertionAdapter<TimetableItem>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the parameter positions used in bind: uniqueId is 1, academics
        // 6, locations 12, date 21, deliveryType 28, and so on. Adding or reordering a column
        // means renumbering every bind call below, the update statement and every reader's
        // constructor call to match.
        return "INSERT OR REPLACE INTO `TimetableItem` (`uniqueId`,`activityDescription`,`activityId`,`activityName`,`activityType`,`academics`,`allDayActivity`,`departmentHostKey`,`departmentName`,`endTime`,`eventDurationMins`,`locations`,`moduleDescription`,`moduleId`,`moduleUrl`,`startTime`,`dateDescription`,`streamId`,`isB2B`,`isClash`,`date`,`week`,`isRemote`,`remoteType`,`remoteText1`,`auth`,`remoteUrl`,`deliveryType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimetableItem value) {
        // Each nullable String field follows the same pattern: a null Java value binds SQL NULL,
        // and any other value binds its text unchanged. A null uniqueId therefore binds NULL into
        // the id column.
        if (value.getUniqueId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUniqueId());
        }
        if (value.getActivityDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getActivityDescription());
        }
        if (value.getActivityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getActivityId());
        }
        if (value.getActivityName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getActivityName());
        }
        if (value.getActivityType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getActivityType());
        }
        final String _tmp;
        // The academics list is stored as one text column produced by the converter; if the
        // converter returns null, the column gets NULL. Readers turn it back into a list with
        // stringToAcademics.
        _tmp = __timetableTypeConverter.academicsToString(value.getAcademics());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final int _tmp_1;
        // Booleans are stored as 1 for true and 0 for false; the readers below treat any nonzero
        // value as true.
        _tmp_1 = value.getAllDayActivity() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.getDepartmentHostKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDepartmentHostKey());
        }
        if (value.getDepartmentName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDepartmentName());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEndTime());
        }
        // eventDurationMins is a String field, so the duration goes into the table as text rather
        // than as an integer.
        if (value.getEventDurationMins() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEventDurationMins());
        }
        final String _tmp_2;
        // Locations, like academics, become a single text column through the converter and are
        // parsed back with locationsFromString.
        _tmp_2 = __timetableTypeConverter.locationsToString(value.getLocations());
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_2);
        }
        if (value.getModuleDescription() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getModuleDescription());
        }
        if (value.getModuleId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getModuleId());
        }
        if (value.getModuleUrl() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getModuleUrl());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getStartTime());
        }
        if (value.getDateDescription() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDateDescription());
        }
        if (value.getStreamId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getStreamId());
        }
        final int _tmp_3;
        // isB2B and isClash use the same 1/0 encoding as allDayActivity, at positions 19 and 20.
        _tmp_3 = value.isB2B() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isClash() ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        final String _tmp_5;
        // The date is stored in the converter's text form. getItemsForDate and getItemsInRange
        // bind their parameters through the same dateToString, which is what lets an equality or
        // BETWEEN test on text find the rows written here.
        _tmp_5 = __timetableTypeConverter.dateToString(value.getDate());
        if (_tmp_5 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_5);
        }
        if (value.getWeek() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getWeek());
        }
        final int _tmp_6;
        // isRemote, at position 23, uses the same 1/0 encoding.
        _tmp_6 = value.isRemote() ? 1 : 0;
        stmt.bindLong(23, _tmp_6);
        if (value.getRemoteType() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getRemoteType());
        }
        if (value.getRemoteText1() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getRemoteText1());
        }
        if (value.getAuth() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getAuth());
        }
        if (value.getRemoteUrl() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getRemoteUrl());
        }
        // deliveryType has no null branch and is bound as an integer; every reader gets it back
        // with getInt.
        stmt.bindLong(28, value.getDeliveryType());
      }
    };
    this.__deletionAdapterOfTimetableItem = new EntityDeletionOrUpdateAdapter<TimetableItem>(__db) {
      @Override
      public String createQuery() {
        // Only uniqueId identifies the row. A null uniqueId binds NULL, and because NULL = NULL is
        // not true in SQL, no row is removed in that case.
        return "DELETE FROM `TimetableItem` WHERE `uniqueId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimetableItem value) {
        // Position 1 here is the WHERE parameter, not a column value as it is in the insert.
        if (value.getUniqueId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUniqueId());
        }
      }
    };
    this.__updateAdapterOfTimetableItem = new EntityDeletionOrUpdateAdapter<TimetableItem>(__db) {
      @Override
      public String createQuery() {
        // SET lists all 28 columns in the insert's order, plus a 29th parameter for the WHERE
        // clause. OR ABORT makes a constraint violation throw, which leaves the surrounding
        // transaction unmarked, so it rolls back.
        return "UPDATE OR ABORT `TimetableItem` SET `uniqueId` = ?,`activityDescription` = ?,`activityId` = ?,`activityName` = ?,`activityType` = ?,`academics` = ?,`allDayActivity` = ?,`departmentHostKey` = ?,`departmentName` = ?,`endTime` = ?,`eventDurationMins` = ?,`locations` = ?,`moduleDescription` = ?,`moduleId` = ?,`moduleUrl` = ?,`startTime` = ?,`dateDescription` = ?,`streamId` = ?,`isB2B` = ?,`isClash` = ?,`date` = ?,`week` = ?,`isRemote` = ?,`remoteType` = ?,`remoteText1` = ?,`auth` = ?,`remoteUrl` = ?,`deliveryType` = ? WHERE `uniqueId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimetableItem value) {
        // Positions 1 to 28 mirror the insertion adapter's bind exactly; the two must stay in step
        // so that an item written by one and rewritten by the other maps each field to the same
        // column.
        if (value.getUniqueId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUniqueId());
        }
        if (value.getActivityDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getActivityDescription());
        }
        if (value.getActivityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getActivityId());
        }
        if (value.getActivityName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getActivityName());
        }
        if (value.getActivityType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getActivityType());
        }
        final String _tmp;
        // Same converter call as on insert, so an update stores academics in the same text form.
        _tmp = __timetableTypeConverter.academicsToString(value.getAcademics());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final int _tmp_1;
        // Same 1/0 boolean encoding as the insert, at position 7.
        _tmp_1 = value.getAllDayActivity() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.getDepartmentHostKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDepartmentHostKey());
        }
        if (value.getDepartmentName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDepartmentName());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEndTime());
        }
        if (value.getEventDurationMins() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEventDurationMins());
        }
        final String _tmp_2;
        _tmp_2 = __timetableTypeConverter.locationsToString(value.getLocations());
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_2);
        }
        if (value.getModuleDescription() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getModuleDescription());
        }
        if (value.getModuleId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getModuleId());
        }
        if (value.getModuleUrl() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getModuleUrl());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getStartTime());
        }
        if (value.getDateDescription() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDateDescription());
        }
        if (value.getStreamId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getStreamId());
        }
        final int _tmp_3;
        _tmp_3 = value.isB2B() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isClash() ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        final String _tmp_5;
        // The date text must match the insert's form so that date queries keep finding the updated
        // row.
        _tmp_5 = __timetableTypeConverter.dateToString(value.getDate());
        if (_tmp_5 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_5);
        }
        if (value.getWeek() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getWeek());
        }
        final int _tmp_6;
        _tmp_6 = value.isRemote() ? 1 : 0;
        stmt.bindLong(23, _tmp_6);
        if (value.getRemoteType() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getRemoteType());
        }
        if (value.getRemoteText1() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getRemoteText1());
        }
        if (value.getAuth() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getAuth());
        }
        if (value.getRemoteUrl() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getRemoteUrl());
        }
        // Last SET value; the bind that follows is the WHERE key.
        stmt.bindLong(28, value.getDeliveryType());
        // Position 29 binds uniqueId again for the WHERE clause, so the update targets the row
        // that already holds this item's id. For an item with uniqueId "a", only the row whose
        // uniqueId is "a" changes; if no such row exists, nothing changes and no error is raised.
        if (value.getUniqueId() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getUniqueId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by a raw id string instead of an entity, for callers that hold only the key.
        final String _query = "DELETE FROM TimetableItem WHERE uniqueId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // WHERE 1=1 is true for every row, so this removes the table's entire contents while
        // leaving the table itself in place.
        final String _query = "DELETE FROM TimetableItem WHERE 1=1";
        return _query;
      }
    };
  }

  // Inserts or replaces one item in a transaction of its own.
  @Override
  public void addItem(final TimetableItem item) {
    // Throws if called while a suspending Room transaction is open, because this method blocks and
    // starts its own transaction.
    __db.assertNotSuspendingTransaction();
    // The transaction begins before the insert and is marked successful only after the insert
    // returns; if the insert throws, endTransaction in finally rolls the change back.
    __db.beginTransaction();
    try {
      // Runs INSERT OR REPLACE with this item's 28 bound values.
      __insertionAdapterOfTimetableItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      // Reached on both paths: it commits when the transaction was marked successful and rolls
      // back otherwise.
      __db.endTransaction();
    }
  }

  // Inserts every given item inside one transaction, so either all of them are written or, if any
  // insert throws, none are. An empty array commits a transaction that changes nothing.
  @Override
  public void addItem(final TimetableItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes the insert once per element, reusing one compiled statement
      // for the whole array.
      __insertionAdapterOfTimetableItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each given item by its uniqueId within one transaction; items whose id matches no row
  // are passed over without error.
  @Override
  public void delete(final TimetableItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple returns the number of rows removed, which this method discards.
      __deletionAdapterOfTimetableItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites one existing row from the item; nothing is inserted when no row has the item's
  // uniqueId.
  @Override
  public void updateItem(final TimetableItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows were updated, zero or more, but the count is not passed back
      // to the caller.
      __updateAdapterOfTimetableItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row with the given uniqueId through the shared statement, within a transaction of
  // its own.
  @Override
  public void delete(final String uniqueId) {
    __db.assertNotSuspendingTransaction();
    // acquire lends out a compiled statement; the finally block releases it, whatever happens
    // below, so the next caller can use it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so the call then deletes nothing.
    if (uniqueId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uniqueId);
    }
    // Binding happens before the transaction starts; only the execution sits inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, so the statement is not lent to another caller while
      // this one still uses it.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Suspending delete of every row. The returned Object follows the Kotlin suspend calling
  // convention, carrying either the result or a suspension marker, with completion delivered
  // through continuation.
  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    // Passing true asks Room to run the block as a transaction on its own executor instead of the
    // calling coroutine's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The block acquires, executes and releases the shared statement itself, so each run of
        // deleteAll holds the statement only while it runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is what a suspend function returning Unit hands back; it is returned
          // only after the transaction has been marked successful.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Release follows endTransaction in finally, whether the delete succeeded or threw.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  // Observable list of every row in the table. Observers get a freshly built list each time the
  // TimetableItem table changes, in whatever order SQLite returns, since the query has no ORDER
  // BY.
  @Override
  public LiveData<List<TimetableItem>> getAllItems() {
    final String _sql = "SELECT * FROM TimetableItem";
    // No arguments. The query object comes from RoomSQLiteQuery's pool, and because the LiveData
    // may rerun it many times, it is released only in finalize, not after the first run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells the invalidation tracker which writes trigger a re-query; false
    // means the read is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"TimetableItem"}, false, new Callable<List<TimetableItem>>() {
      @Override
      public List<TimetableItem> call() throws Exception {
        // Each run opens a new cursor over the same bound statement; the cursor is closed in
        // finally, but the statement stays bound for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run. getColumnIndexOrThrow throws if a
          // column is missing, so a table lacking any of these 28 columns fails here instead of
          // mapping wrong data.
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
          final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
          final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
          final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
          final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
          final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
          final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
          final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
          final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
          final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<TimetableItem> _result = new ArrayList<TimetableItem>(_cursor.getCount());
          // One TimetableItem per row; moveToNext returns false after the last row, which ends the
          // loop.
          while (_cursor.moveToNext()) {
            final TimetableItem _item;
            final String _tmpUniqueId;
            // getString returns null for a NULL column, so nullable String fields come back as
            // null and not as empty text.
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            final String _tmpActivityId;
            _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            final List<Academic> _tmpAcademics;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAcademics);
            // The academics text goes back through the converter, and whatever the converter
            // returns for that text becomes the item's list.
            _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp);
            final boolean _tmpAllDayActivity;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAllDayActivity);
            // Nonzero means true: a stored 1 gives true and a stored 0 gives false.
            _tmpAllDayActivity = _tmp_1 != 0;
            final String _tmpDepartmentHostKey;
            _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
            final String _tmpDepartmentName;
            _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
            final String _tmpEndTime;
            _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
            final String _tmpEventDurationMins;
            _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
            final List<Location> _tmpLocations;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfLocations);
            _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_2);
            final String _tmpModuleDescription;
            _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
            final String _tmpModuleId;
            _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            final String _tmpModuleUrl;
            _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
            final String _tmpStartTime;
            _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
            final String _tmpDateDescription;
            _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
            final String _tmpStreamId;
            _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
            final boolean _tmpIsB2B;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsB2B);
            _tmpIsB2B = _tmp_3 != 0;
            final boolean _tmpIsClash;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsClash);
            _tmpIsClash = _tmp_4 != 0;
            final Date _tmpDate;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfDate);
            // The date text is parsed back by the same converter instance that wrote it.
            _tmpDate = __timetableTypeConverter.stringToDate(_tmp_5);
            final String _tmpWeek;
            _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
            final boolean _tmpIsRemote;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_6 != 0;
            final String _tmpRemoteType;
            _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
            final String _tmpRemoteText1;
            _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
            final String _tmpAuth;
            _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
            final String _tmpRemoteUrl;
            _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
            final int _tmpDeliveryType;
            // deliveryType is read as an int, matching the integer bind on write.
            _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
            // Constructor arguments follow the same 28-column order as the insert statement; a
            // field added to TimetableItem needs a slot here, in the binds and in both SQL
            // strings.
            _item = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor frees its resources; the statement itself is kept for later reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once the callable is garbage collected, because the LiveData
        // may call it again until then.
        _statement.release();
      }
    });
  }

  // Observable list of items whose stored date text equals the converted date. It re-queries on
  // every change to the table, not only on changes to rows with that date.
  @Override
  public LiveData<List<TimetableItem>> getItemsForDate(final Date date) {
    final String _sql = "SELECT * FROM TimetableItem WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // The parameter goes through dateToString, the conversion used on write, so the test is exact
    // text equality. A Date that converts to null binds NULL and matches no row.
    _tmp = __timetableTypeConverter.dateToString(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Bound once here; every rerun of the LiveData reuses this binding, so the date stays fixed
      // for the life of the returned LiveData.
      _statement.bindString(_argIndex, _tmp);
    }
    // Same invalidation setup as getAllItems: any write to TimetableItem reruns the callable.
    return __db.getInvalidationTracker().createLiveData(new String[]{"TimetableItem"}, false, new Callable<List<TimetableItem>>() {
      @Override
      public List<TimetableItem> call() throws Exception {
        // Each invalidation reruns the same bound statement with a new cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
          final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
          final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
          final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
          final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
          final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
          final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
          final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
          final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
          final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          // Empty when no row has the date.
          final List<TimetableItem> _result = new ArrayList<TimetableItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimetableItem _item;
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            final String _tmpActivityId;
            _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            final List<Academic> _tmpAcademics;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfAcademics);
            // The mapping matches getAllItems; the temporary names are shifted by one because _tmp
            // holds the bound date text in this method.
            _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp_1);
            final boolean _tmpAllDayActivity;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAllDayActivity);
            _tmpAllDayActivity = _tmp_2 != 0;
            final String _tmpDepartmentHostKey;
            _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
            final String _tmpDepartmentName;
            _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
            final String _tmpEndTime;
            _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
            final String _tmpEventDurationMins;
            _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
            final List<Location> _tmpLocations;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfLocations);
            _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_3);
            final String _tmpModuleDescription;
            _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
            final String _tmpModuleId;
            _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            final String _tmpModuleUrl;
            _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
            final String _tmpStartTime;
            _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
            final String _tmpDateDescription;
            _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
            final String _tmpStreamId;
            _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
            final boolean _tmpIsB2B;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsB2B);
            _tmpIsB2B = _tmp_4 != 0;
            final boolean _tmpIsClash;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsClash);
            _tmpIsClash = _tmp_5 != 0;
            final Date _tmpDate;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = __timetableTypeConverter.stringToDate(_tmp_6);
            final String _tmpWeek;
            _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
            final boolean _tmpIsRemote;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_7 != 0;
            final String _tmpRemoteType;
            _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
            final String _tmpRemoteText1;
            _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
            final String _tmpAuth;
            _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
            final String _tmpRemoteUrl;
            _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
            final int _tmpDeliveryType;
            _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
            // Builds the item with the same argument order as every other reader in this class.
            _item = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed; the statement stays alive for reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned once the callable is collected.
        _statement.release();
      }
    });
  }

  // Suspending, one-shot form of getItemsForDate: it runs the query once and returns the list,
  // with no observation afterwards.
  @Override
  public Object getItemsForDateSuspend(final Date date,
      final Continuation<? super List<TimetableItem>> continuation) {
    final String _sql = "SELECT * FROM TimetableItem WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // Same conversion and NULL handling for the date as in getItemsForDate.
    _tmp = __timetableTypeConverter.dateToString(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Passing false runs the query without a transaction on a Room executor, off the caller's
    // thread.
    return CoroutinesRoom.execute(__db, false, new Callable<List<TimetableItem>>() {
      @Override
      public List<TimetableItem> call() throws Exception {
        // The cursor is opened inside the callable, so the read happens on the executor that
        // CoroutinesRoom chose.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
          final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
          final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
          final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
          final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
          final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
          final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
          final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
          final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
          final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          // Empty list when no row matches the date.
          final List<TimetableItem> _result = new ArrayList<TimetableItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimetableItem _item;
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            final String _tmpActivityId;
            _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            final List<Academic> _tmpAcademics;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfAcademics);
            _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp_1);
            final boolean _tmpAllDayActivity;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAllDayActivity);
            _tmpAllDayActivity = _tmp_2 != 0;
            final String _tmpDepartmentHostKey;
            _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
            final String _tmpDepartmentName;
            _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
            final String _tmpEndTime;
            _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
            final String _tmpEventDurationMins;
            _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
            final List<Location> _tmpLocations;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfLocations);
            _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_3);
            final String _tmpModuleDescription;
            _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
            final String _tmpModuleId;
            _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            final String _tmpModuleUrl;
            _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
            final String _tmpStartTime;
            _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
            final String _tmpDateDescription;
            _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
            final String _tmpStreamId;
            _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
            final boolean _tmpIsB2B;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsB2B);
            _tmpIsB2B = _tmp_4 != 0;
            final boolean _tmpIsClash;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsClash);
            _tmpIsClash = _tmp_5 != 0;
            final Date _tmpDate;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = __timetableTypeConverter.stringToDate(_tmp_6);
            final String _tmpWeek;
            _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
            final boolean _tmpIsRemote;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_7 != 0;
            final String _tmpRemoteType;
            _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
            final String _tmpRemoteText1;
            _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
            final String _tmpAuth;
            _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
            final String _tmpRemoteUrl;
            _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
            final int _tmpDeliveryType;
            _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
            // Built in the same argument order as the other readers.
            _item = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the LiveData readers, this callable runs once, so the statement can be released
          // in finally right after use.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Observable list of rows whose stored date text lies between the two converted bounds, both
  // ends included.
  @Override
  public LiveData<List<TimetableItem>> getItemsInRange(final Date startDate, final Date endDate) {
    final String _sql = "SELECT * FROM TimetableItem WHERE date BETWEEN ? and ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp;
    // Both bounds go through dateToString, so BETWEEN compares text, not instants, and the range
    // follows the text's sort order. For bounds converting to "A" and "C", a row holding "B"
    // matches, and so do rows holding exactly "A" or "C".
    _tmp = __timetableTypeConverter.dateToString(startDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Second parameter. A start bound whose text sorts after the end bound's gives an empty
    // result, and NULL on either side makes BETWEEN false for every row.
    _argIndex = 2;
    final String _tmp_1;
    _tmp_1 = __timetableTypeConverter.dateToString(endDate);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_1);
    }
    // Re-queries on any change to the table, with both bounds fixed for the lifetime of the
    // LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"TimetableItem"}, false, new Callable<List<TimetableItem>>() {
      @Override
      public List<TimetableItem> call() throws Exception {
        // Same cursor-per-run approach as the other LiveData readers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
          final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
          final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
          final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
          final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
          final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
          final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
          final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
          final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
          final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          // Sized to the number of matches; empty when nothing lies in range.
          final List<TimetableItem> _result = new ArrayList<TimetableItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimetableItem _item;
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            final String _tmpActivityId;
            _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            final List<Academic> _tmpAcademics;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfAcademics);
            // Academics are parsed through the converter as elsewhere; the temporaries start at
            // _tmp_2 because _tmp and _tmp_1 hold the two bound date strings.
            _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp_2);
            final boolean _tmpAllDayActivity;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAllDayActivity);
            _tmpAllDayActivity = _tmp_3 != 0;
            final String _tmpDepartmentHostKey;
            _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
            final String _tmpDepartmentName;
            _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
            final String _tmpEndTime;
            _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
            final String _tmpEventDurationMins;
            _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
            final List<Location> _tmpLocations;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocations);
            _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_4);
            final String _tmpModuleDescription;
            _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
            final String _tmpModuleId;
            _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            final String _tmpModuleUrl;
            _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
            final String _tmpStartTime;
            _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
            final String _tmpDateDescription;
            _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
            final String _tmpStreamId;
            _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
            final boolean _tmpIsB2B;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsB2B);
            _tmpIsB2B = _tmp_5 != 0;
            final boolean _tmpIsClash;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsClash);
            _tmpIsClash = _tmp_6 != 0;
            final Date _tmpDate;
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfDate);
            // Each row's date is parsed from the same text that BETWEEN compared.
            _tmpDate = __timetableTypeConverter.stringToDate(_tmp_7);
            final String _tmpWeek;
            _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
            final boolean _tmpIsRemote;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_8 != 0;
            final String _tmpRemoteType;
            _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
            final String _tmpRemoteText1;
            _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
            final String _tmpAuth;
            _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
            final String _tmpRemoteUrl;
            _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
            final int _tmpDeliveryType;
            _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
            // Same 28-argument constructor call as the other readers.
            _item = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes only the cursor; the bound bounds stay for reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned when the callable is collected.
        _statement.release();
      }
    });
  }

  // Blocking read of every row, returned as a plain list. It runs on the calling thread and blocks
  // it until the list is built.
  @Override
  public List<TimetableItem> getAllDirect() {
    final String _sql = "SELECT * FROM TimetableItem";
    // Taken from the pool and released in finally after the single read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Throws if called from inside a suspending transaction, because this read blocks.
    __db.assertNotSuspendingTransaction();
    // Not observable: the list reflects the table at this moment and does not update afterwards.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
      final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
      final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
      final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
      final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
      final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
      final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
      final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
      final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
      final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
      final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
      final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
      final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
      final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
      final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
      final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
      final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
      final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
      // Empty list, not null, when the table is empty.
      final List<TimetableItem> _result = new ArrayList<TimetableItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TimetableItem _item;
        final String _tmpUniqueId;
        _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        final String _tmpActivityDescription;
        _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        final String _tmpActivityName;
        _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
        final String _tmpActivityType;
        _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
        final List<Academic> _tmpAcademics;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAcademics);
        _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp);
        final boolean _tmpAllDayActivity;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAllDayActivity);
        _tmpAllDayActivity = _tmp_1 != 0;
        final String _tmpDepartmentHostKey;
        _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
        final String _tmpDepartmentName;
        _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
        final String _tmpEndTime;
        _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        final String _tmpEventDurationMins;
        _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
        final List<Location> _tmpLocations;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfLocations);
        _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_2);
        final String _tmpModuleDescription;
        _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
        final String _tmpModuleId;
        _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        final String _tmpModuleUrl;
        _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
        final String _tmpStartTime;
        _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
        final String _tmpDateDescription;
        _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
        final String _tmpStreamId;
        _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
        final boolean _tmpIsB2B;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsB2B);
        _tmpIsB2B = _tmp_3 != 0;
        final boolean _tmpIsClash;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsClash);
        _tmpIsClash = _tmp_4 != 0;
        final Date _tmpDate;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfDate);
        _tmpDate = __timetableTypeConverter.stringToDate(_tmp_5);
        final String _tmpWeek;
        _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
        final boolean _tmpIsRemote;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsRemote);
        _tmpIsRemote = _tmp_6 != 0;
        final String _tmpRemoteType;
        _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
        final String _tmpRemoteText1;
        _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
        final String _tmpAuth;
        _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
        final String _tmpRemoteUrl;
        _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
        final int _tmpDeliveryType;
        _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
        // Same 28-argument mapping as the observable readers.
        _item = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool whether the loop finished or
      // threw.
      _cursor.close();
      _statement.release();
    }
  }

  // Blocking lookup of one item by uniqueId; it returns null when no row has that id.
  @Override
  public TimetableItem getItemDirect(final String uniqueId) {
    final String _sql = "SELECT * FROM TimetableItem WHERE uniqueId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and since SQL equality with NULL is never true, the lookup then
    // returns null.
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    // Checked after binding and before the cursor opens, for the same blocking-call reason as the
    // writers.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
      final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
      final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
      final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
      final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
      final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
      final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
      final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
      final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
      final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
      final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
      final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
      final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
      final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
      final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
      final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
      final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
      final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
      final TimetableItem _result;
      // moveToFirst is false on an empty result. Only the first row is read, so if several rows
      // shared the id, the rest would be left unread.
      if(_cursor.moveToFirst()) {
        final String _tmpUniqueId;
        _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        final String _tmpActivityDescription;
        _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        final String _tmpActivityName;
        _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
        final String _tmpActivityType;
        _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
        final List<Academic> _tmpAcademics;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAcademics);
        _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp);
        final boolean _tmpAllDayActivity;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAllDayActivity);
        _tmpAllDayActivity = _tmp_1 != 0;
        final String _tmpDepartmentHostKey;
        _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
        final String _tmpDepartmentName;
        _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
        final String _tmpEndTime;
        _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        final String _tmpEventDurationMins;
        _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
        final List<Location> _tmpLocations;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfLocations);
        _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_2);
        final String _tmpModuleDescription;
        _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
        final String _tmpModuleId;
        _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        final String _tmpModuleUrl;
        _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
        final String _tmpStartTime;
        _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
        final String _tmpDateDescription;
        _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
        final String _tmpStreamId;
        _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
        final boolean _tmpIsB2B;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsB2B);
        _tmpIsB2B = _tmp_3 != 0;
        final boolean _tmpIsClash;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsClash);
        _tmpIsClash = _tmp_4 != 0;
        final Date _tmpDate;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfDate);
        _tmpDate = __timetableTypeConverter.stringToDate(_tmp_5);
        final String _tmpWeek;
        _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
        final boolean _tmpIsRemote;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsRemote);
        _tmpIsRemote = _tmp_6 != 0;
        final String _tmpRemoteType;
        _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
        final String _tmpRemoteText1;
        _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
        final String _tmpAuth;
        _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
        final String _tmpRemoteUrl;
        _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
        final int _tmpDeliveryType;
        _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
        _result = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
      } else {
        // No row: the caller gets null, not an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Cursor closed and pooled statement returned on both the found and not-found paths.
      _statement.release();
    }
  }

  // Observable single item by uniqueId. It emits null while no such row exists and a newly built
  // item after each change to the table.
  @Override
  public LiveData<TimetableItem> getItem(final String uniqueId) {
    final String _sql = "SELECT * FROM TimetableItem WHERE uniqueId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    // The callable yields one TimetableItem, not a list; the same whole-table invalidation
    // applies, so any write to the table reruns this lookup.
    return __db.getInvalidationTracker().createLiveData(new String[]{"TimetableItem"}, false, new Callable<TimetableItem>() {
      @Override
      public TimetableItem call() throws Exception {
        // Opens a fresh cursor on each rerun; the statement bound above stays valid until
        // finalize.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDescription");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activityId");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "activityName");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
          final int _cursorIndexOfAcademics = CursorUtil.getColumnIndexOrThrow(_cursor, "academics");
          final int _cursorIndexOfAllDayActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayActivity");
          final int _cursorIndexOfDepartmentHostKey = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentHostKey");
          final int _cursorIndexOfDepartmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentName");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfEventDurationMins = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDurationMins");
          final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
          final int _cursorIndexOfModuleDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleDescription");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfModuleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleUrl");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfDateDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "dateDescription");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfIsB2B = CursorUtil.getColumnIndexOrThrow(_cursor, "isB2B");
          final int _cursorIndexOfIsClash = CursorUtil.getColumnIndexOrThrow(_cursor, "isClash");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "week");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfRemoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteType");
          final int _cursorIndexOfRemoteText1 = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteText1");
          final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "auth");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteUrl");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final TimetableItem _result;
          // Only the first row of the result is mapped into an item.
          if(_cursor.moveToFirst()) {
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            final String _tmpActivityId;
            _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            final List<Academic> _tmpAcademics;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAcademics);
            _tmpAcademics = __timetableTypeConverter.stringToAcademics(_tmp);
            final boolean _tmpAllDayActivity;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAllDayActivity);
            _tmpAllDayActivity = _tmp_1 != 0;
            final String _tmpDepartmentHostKey;
            _tmpDepartmentHostKey = _cursor.getString(_cursorIndexOfDepartmentHostKey);
            final String _tmpDepartmentName;
            _tmpDepartmentName = _cursor.getString(_cursorIndexOfDepartmentName);
            final String _tmpEndTime;
            _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
            final String _tmpEventDurationMins;
            _tmpEventDurationMins = _cursor.getString(_cursorIndexOfEventDurationMins);
            final List<Location> _tmpLocations;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfLocations);
            _tmpLocations = __timetableTypeConverter.locationsFromString(_tmp_2);
            final String _tmpModuleDescription;
            _tmpModuleDescription = _cursor.getString(_cursorIndexOfModuleDescription);
            final String _tmpModuleId;
            _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            final String _tmpModuleUrl;
            _tmpModuleUrl = _cursor.getString(_cursorIndexOfModuleUrl);
            final String _tmpStartTime;
            _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
            final String _tmpDateDescription;
            _tmpDateDescription = _cursor.getString(_cursorIndexOfDateDescription);
            final String _tmpStreamId;
            _tmpStreamId = _cursor.getString(_cursorIndexOfStreamId);
            final boolean _tmpIsB2B;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsB2B);
            _tmpIsB2B = _tmp_3 != 0;
            final boolean _tmpIsClash;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsClash);
            _tmpIsClash = _tmp_4 != 0;
            final Date _tmpDate;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = __timetableTypeConverter.stringToDate(_tmp_5);
            final String _tmpWeek;
            _tmpWeek = _cursor.getString(_cursorIndexOfWeek);
            final boolean _tmpIsRemote;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_6 != 0;
            final String _tmpRemoteType;
            _tmpRemoteType = _cursor.getString(_cursorIndexOfRemoteType);
            final String _tmpRemoteText1;
            _tmpRemoteText1 = _cursor.getString(_cursorIndexOfRemoteText1);
            final String _tmpAuth;
            _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
            final String _tmpRemoteUrl;
            _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
            final int _tmpDeliveryType;
            _tmpDeliveryType = _cursor.getInt(_cursorIndexOfDeliveryType);
            _result = new TimetableItem(_tmpUniqueId,_tmpActivityDescription,_tmpActivityId,_tmpActivityName,_tmpActivityType,_tmpAcademics,_tmpAllDayActivity,_tmpDepartmentHostKey,_tmpDepartmentName,_tmpEndTime,_tmpEventDurationMins,_tmpLocations,_tmpModuleDescription,_tmpModuleId,_tmpModuleUrl,_tmpStartTime,_tmpDateDescription,_tmpStreamId,_tmpIsB2B,_tmpIsClash,_tmpDate,_tmpWeek,_tmpIsRemote,_tmpRemoteType,_tmpRemoteText1,_tmpAuth,_tmpRemoteUrl,_tmpDeliveryType);
          } else {
            // Null when the id is absent, including after the row is deleted, so observers see a
            // removal as a null value.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after each run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is handed back once the callable is collected.
        _statement.release();
      }
    });
  }
}
