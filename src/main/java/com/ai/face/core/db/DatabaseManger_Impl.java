/*
 * Builds the SQLite helper for a version 1 schema with a single table, match_many_log. On a new
 * file Room runs createAllTables; on an existing one it checks the stored identity hash and then
 * the table structure through onValidateSchema. onOpen stores the database and starts change
 * tracking on that table. clearAllTables empties the table, and faceDao hands out one shared
 * FaceDaoImpl built on first use.
 */
package com.ai.face.core.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.face.core.FaceDao;
import app.face.core.FaceDaoImpl;

/**
 * Room finds this class by name (DatabaseManger + "_Impl"); it creates and validates table
 * match_many_log, which FaceDaoImpl and the other hand-written queries read and write.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseManger_Impl extends DatabaseManger {
  private volatile FaceDao _faceDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) is the schema version. The identity hash passed at the end is the same string
    // createAllTables writes into room_master_table, and Room compares the stored value with it
    // when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // faceID is the primary key, so there is at most one row per faceID. updateTime becomes 0
        // when an insert leaves it out. The group column needs backticks because GROUP is an SQL
        // keyword.
        db.execSQL("CREATE TABLE IF NOT EXISTS `match_many_log` (`faceID` TEXT NOT NULL, `embedding` BLOB, `updateTime` INTEGER NOT NULL DEFAULT 0, `tag` TEXT, `group` TEXT, PRIMARY KEY(`faceID`))");
        // Column order matters: SQLite can use this index for filters on group, or on group and
        // tag, but not on tag alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_search_embedding_group_tag` ON `match_many_log` (`group`, `tag`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5810220e036da052db692f0d79062c2b')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only match_many_log is dropped here; room_master_table stays. Registered callbacks are
        // then told about the destructive migration.
        db.execSQL("DROP TABLE IF EXISTS `match_many_log`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored and the tracker is set up on it before the user callbacks run, so
        // those callbacks see a ready database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each entry gives name, type, not-null flag, primary-key position (1 only for faceID) and
        // default value. These must agree with createAllTables, for example "0" for updateTime's
        // DEFAULT 0, or every open fails validation.
        final HashMap<String, TableInfo.Column> _columnsMatchManyLog = new HashMap<String, TableInfo.Column>(5);
        _columnsMatchManyLog.put("faceID", new TableInfo.Column("faceID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("embedding", new TableInfo.Column("embedding", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("tag", new TableInfo.Column("tag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("group", new TableInfo.Column("group", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMatchManyLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMatchManyLog = new HashSet<TableInfo.Index>(1);
        _indicesMatchManyLog.add(new TableInfo.Index("idx_search_embedding_group_tag", false, Arrays.asList("group", "tag"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMatchManyLog = new TableInfo("match_many_log", _columnsMatchManyLog, _foreignKeysMatchManyLog, _indicesMatchManyLog);
        // TableInfo.read builds the structure from the live file. Any difference in columns, keys
        // or indices returns false together with both descriptions, and Room then refuses to open
        // the database.
        final TableInfo _existingMatchManyLog = TableInfo.read(db, "match_many_log");
        if (!_infoMatchManyLog.equals(_existingMatchManyLog)) {
          return new RoomOpenHelper.ValidationResult(false, "match_many_log(app.face.core.SearchEmbedding).\n"
                  + " Expected:\n" + _infoMatchManyLog + "\n"
                  + " Found:\n" + _existingMatchManyLog);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5810220e036da052db692f0d79062c2b", "9e4a3b7d6bd8b1bb2b1a1ef1cde35bd0");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views exist, so observers are notified only about writes to
    // match_many_log.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "match_many_log");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `match_many_log`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The transaction is ended before the checkpoint and VACUUM, because VACUUM fails inside a
      // transaction. The inTransaction check skips it when a caller's outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // FaceDao needs no type converters, which matches Converters declaring none.
    _typeConvertersMap.put(FaceDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty, so Room has no auto-migrations to apply.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FaceDao faceDao() {
    // Double-checked locking on the volatile field builds exactly one FaceDaoImpl per database.
    // Other threads see either null or a fully built instance.
    if (_faceDao != null) {
      return _faceDao;
    } else {
      synchronized(this) {
        if(_faceDao == null) {
          _faceDao = new FaceDaoImpl(this);
        }
        return _faceDao;
      }
    }
  }
}
