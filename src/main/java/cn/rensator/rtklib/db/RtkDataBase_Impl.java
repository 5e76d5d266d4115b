/*
 * Supplies Room with what it needs to open rtk_info.db: the table-creation SQL, the schema check
 * run on open, the invalidation tracker for rtk_info, and a lazily built RtkDao_Impl.
 * createOpenHelper wraps these callbacks in a RoomOpenHelper for version 1 and passes them to the
 * configured SQLite helper factory. That helper runs createAllTables on a new file and validates
 * the schema when an existing one is opened.
 */
package cn.rensator.rtklib.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RtkDataBase_Impl extends RtkDataBase {
  /**
   * Created on the first getRtkDao call and then reused; it is volatile so the unsynchronized fast
   * path sees a fully built instance.
   */
  private volatile RtkDao _rtkDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This CREATE statement must match the TableInfo built in onValidateSchema, or later opens
        // fail validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rtk_info` (`rtk_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rtk_type` TEXT, `auto_type` TEXT, `config_info` TEXT, `create_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table stores the identity hash that RoomOpenHelper compares on
        // each open with the hash passed to its constructor below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c2c79029ac67e45f06ff4b7229c11630')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `rtk_info`");
        // Registered callbacks are told the data was dropped, so they can react to the destructive
        // migration.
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
        // mDatabase is set before the invalidation tracker is initialized and before callbacks
        // run, so both see the opened database.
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

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRtkInfo = new HashMap<String, TableInfo.Column>(5);
        // The arguments are name, SQL type, not-null flag and primary-key position: rtk_id is key
        // column 1, and the others have 0.
        _columnsRtkInfo.put("rtk_id", new TableInfo.Column("rtk_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("rtk_type", new TableInfo.Column("rtk_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("auto_type", new TableInfo.Column("auto_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("config_info", new TableInfo.Column("config_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRtkInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRtkInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRtkInfo = new TableInfo("rtk_info", _columnsRtkInfo, _foreignKeysRtkInfo, _indicesRtkInfo);
        final TableInfo _existingRtkInfo = TableInfo.read(_db, "rtk_info");
        // Any difference, such as a missing column or a changed type or nullability, returns a
        // failed result whose message shows the expected and found table.
        if (! _infoRtkInfo.equals(_existingRtkInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "rtk_info(cn.rensator.rtklib.db.RtkInfo).\n"
                  + " Expected:\n" + _infoRtkInfo + "\n"
                  + " Found:\n" + _existingRtkInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c2c79029ac67e45f06ff4b7229c11630", "faba8a04df2bf4b11d8e04acb319b939");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rtk_info");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rtk_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the delete commits, a full WAL checkpoint writes it into the main file and VACUUM
      // shrinks the file. VACUUM is skipped while an outer transaction is still open, because
      // SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps RtkDao to its empty converter list, so Room has no converters to check.
    _typeConvertersMap.put(RtkDao.class, RtkDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared; with only version 1 there is nothing to migrate.
    return Arrays.asList();
  }

  @Override
  public RtkDao getRtkDao() {
    // Double-checked lazy creation: the lock is taken only while _rtkDao is still null.
    if (_rtkDao != null) {
      return _rtkDao;
    } else {
      synchronized(this) {
        if(_rtkDao == null) {
          _rtkDao = new RtkDao_Impl(this);
        }
        return _rtkDao;
      }
    }
  }
}
