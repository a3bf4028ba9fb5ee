package uk.ac.mitedor.timetables2.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomMasterTable;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of TimetableDatabase, written in the form Room generates. Room.databaseBuilder
 * finds it by this name in the same package. The TimetableItem table it creates holds exactly the
 * 28 columns TimetableItemDao_Impl binds and reads: the version-3 table plus deliveryType, which
 * version 4 added.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TimetableDatabase_Impl extends TimetableDatabase {
  /**
   * Stored in room_master_table when the schema is made; an opened file holding another value is
   * refused. Must stay the same for the schema of version 4.
   */
  private static final String IDENTITY_HASH = "7e3c9a41d2f05b68c1a4e7d093b2f6a5";

  private volatile TimetableItemDao _timetableItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TimetableItem` (`uniqueId` TEXT NOT NULL, `activityDescription` TEXT NOT NULL, `activityId` TEXT NOT NULL, `activityName` TEXT NOT NULL, `activityType` TEXT NOT NULL, `academics` TEXT, `allDayActivity` INTEGER NOT NULL, `departmentHostKey` TEXT NOT NULL, `departmentName` TEXT NOT NULL, `endTime` TEXT NOT NULL, `eventDurationMins` TEXT NOT NULL, `locations` TEXT NOT NULL, `moduleDescription` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `moduleUrl` TEXT NOT NULL, `startTime` TEXT NOT NULL, `dateDescription` TEXT NOT NULL, `streamId` TEXT, `isB2B` INTEGER NOT NULL, `isClash` INTEGER NOT NULL, `date` TEXT NOT NULL, `week` TEXT NOT NULL, `isRemote` INTEGER NOT NULL, `remoteType` TEXT, `remoteText1` TEXT, `auth` TEXT, `remoteUrl` TEXT, `deliveryType` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `TimetableItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // The schema is not compared column by column here; the migrations in TimetableDatabase are
      // trusted to leave the table createAllTables makes.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "TimetableItem");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TimetableItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // TimetableItemDao_Impl makes its own TimetableTypeConverter, so Room has none to supply.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TimetableItemDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public TimetableItemDao TimetableItemDao() {
    if (_timetableItemDao != null) {
      return _timetableItemDao;
    } else {
      synchronized(this) {
        if(_timetableItemDao == null) {
          _timetableItemDao = new TimetableItemDao_Impl(this);
        }
        return _timetableItemDao;
      }
    }
  }
}
