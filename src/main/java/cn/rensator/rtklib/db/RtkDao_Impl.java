/*
 * Implements each RtkDao query against the RoomDatabase passed to the constructor. Writes use two
 * prepared-statement adapters built once in the constructor, and each write runs inside its own
 * transaction. Reads take a pooled query, bind its arguments, and copy each cursor row field by
 * field into a new RtkInfo. The cursor is closed and the query released in finally. List readers
 * return an empty list when nothing matches; single-row readers return null.
 */
package cn.rensator.rtklib.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RtkDao_Impl implements RtkDao {
  /**
   * Shared handle used by every method; each one first checks that no suspending transaction is
   * open before it touches SQLite.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RtkInfo> __insertionAdapterOfRtkInfo;

  private final EntityDeletionOrUpdateAdapter<RtkInfo> __deletionAdapterOfRtkInfo;

  public RtkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column order in the INSERT fixes the bind positions 1 to 5: id, type, auto type, config,
    // time.
    this.__insertionAdapterOfRtkInfo = new EntityInsertionAdapter<RtkInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns the default rtkId of 0 into NULL so SQLite picks the key. With ids up
        // to 7 ever used, a new RtkInfo with rtkId 0 gets 8, because AUTOINCREMENT never reuses
        // lower ids. A nonzero id is stored as given, and OR ABORT makes a duplicate id fail.
        return "INSERT OR ABORT INTO `rtk_info` (`rtk_id`,`rtk_type`,`auto_type`,`config_info`,`create_time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RtkInfo value) {
        statement.bindLong(1, value.rtkId);
        // The three text columns allow NULL, so a null field is bound as SQL NULL; the two long
        // fields are bound directly.
        if (value.rtkType == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.rtkType);
        }
        if (value.autoType == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.autoType);
        }
        if (value.configInfo == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.configInfo);
        }
        statement.bindLong(5, value.createTime);
      }
    };
    // Deletion matches on rtk_id only and ignores the other fields of the passed object; an id
    // with no row deletes nothing and raises no error.
    this.__deletionAdapterOfRtkInfo = new EntityDeletionOrUpdateAdapter<RtkInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `rtk_info` WHERE `rtk_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RtkInfo value) {
        statement.bindLong(1, value.rtkId);
      }
    };
  }

  @Override
  public void addRecord(RtkInfo info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, for example on a duplicate rtk_id, setTransactionSuccessful is
      // skipped and endTransaction in finally rolls the write back.
      __insertionAdapterOfRtkInfo.insert(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecord(RtkInfo info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; its affected-row count is dropped, so callers
      // cannot tell whether a row existed.
      __deletionAdapterOfRtkInfo.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RtkInfo> loadAll() {
    final String _sql = "SELECT * FROM rtk_info";
    // Takes zero bind arguments; the statement comes from Room's pool and must be released in
    // finally so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first; no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name rather than assumed from SELECT *, and a
      // missing column throws here before any row is read.
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // getCount sizes the list up front; an empty table yields an empty list, never null.
      final List<RtkInfo> _result = new ArrayList<RtkInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RtkInfo _item;
        _item = new RtkInfo();
        // rtk_id and create_time are NOT NULL, so they are read as longs with no check. Each text
        // column goes through isNull, so a stored NULL stays null.
        _item.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _item.rtkType = null;
        } else {
          _item.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _item.autoType = null;
        } else {
          _item.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _item.configInfo = null;
        } else {
          _item.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both, even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RtkInfo> loadInfoByType(String type) {
    final String _sql = "SELECT * FROM rtk_info WHERE rtk_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null type is bound as SQL NULL, and rtk_type = NULL is never true in SQL. So this call
    // returns an empty list, not the rows whose type is null.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<RtkInfo> _result = new ArrayList<RtkInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RtkInfo _item;
        _item = new RtkInfo();
        _item.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _item.rtkType = null;
        } else {
          _item.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _item.autoType = null;
        } else {
          _item.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _item.configInfo = null;
        } else {
          _item.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RtkInfo loadRecordByType(String type) {
    // ORDER BY rtk_id DESC LIMIT 1 keeps only the row of this type with the highest id; for
    // example, ids 3, 5 and 9 of one type return row 9.
    final String _sql = "SELECT * FROM rtk_info WHERE rtk_type = ? ORDER BY rtk_id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final RtkInfo _result;
      // moveToFirst is false when no row matched, which leads to the null result below.
      if(_cursor.moveToFirst()) {
        _result = new RtkInfo();
        _result.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _result.rtkType = null;
        } else {
          _result.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _result.autoType = null;
        } else {
          _result.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _result.configInfo = null;
        } else {
          _result.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RtkInfo loadLastRecord() {
    // Works like loadRecordByType without the type filter: it returns the highest rtk_id in the
    // whole table, or null when the table is empty.
    final String _sql = "SELECT * FROM rtk_info ORDER BY rtk_id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final RtkInfo _result;
      if(_cursor.moveToFirst()) {
        _result = new RtkInfo();
        _result.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _result.rtkType = null;
        } else {
          _result.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _result.autoType = null;
        } else {
          _result.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _result.configInfo = null;
        } else {
          _result.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RtkInfo> loadSameRtkInfo(String rtkType, String configInfo) {
    // Both equalities must hold, so a null in either argument matches no row, even rows stored
    // with that column NULL.
    final String _sql = "SELECT * FROM rtk_info WHERE rtk_type = ? AND config_info = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (rtkType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rtkType);
    }
    // Bind positions follow the order of the placeholders in the SQL: type first, config second.
    _argIndex = 2;
    if (configInfo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, configInfo);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<RtkInfo> _result = new ArrayList<RtkInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RtkInfo _item;
        _item = new RtkInfo();
        _item.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _item.rtkType = null;
        } else {
          _item.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _item.autoType = null;
        } else {
          _item.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _item.configInfo = null;
        } else {
          _item.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed because every column maps to a long or a String;
   * RtkDataBase_Impl registers this empty list for RtkDao.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
