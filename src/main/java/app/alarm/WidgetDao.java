/*
 * Maps WidgetConfig objects to rows of the ds_widgets SQLite table and back, through a Room
 * database. The constructor builds statement adapters over the shared RoomDatabase, each with its
 * SQL and a bind step that copies the object's fields into placeholders in a fixed column order.
 * Write methods put their work between beginTransaction, setTransactionSuccessful and
 * endTransaction, so a thrown exception rolls the work back. upsert and updateValuesByIds put
 * base-class logic inside the same kind of transaction. Read methods acquire a RoomSQLiteQuery,
 * bind arguments, walk the cursor to build WidgetConfig objects, then close the cursor and release
 * the query in finally.
 */
package app.alarm;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.forecast.model.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the unchecked-call warnings that come from calling insertAndReturnId and handle through
 * the raw adapter field types, which hold parameterized anonymous subclasses.
 */
@SuppressWarnings("unchecked")
public final class WidgetDao extends WidgetDaoBase {

  /**
   * Every statement, query and transaction in this class runs on this database, and each adapter
   * is tied to it when it is built.
   */
  public final RoomDatabase database;

  /**
   * Holds the INSERT OR IGNORE statement; in this class only insert uses it.
   */
  public final EntityInsertionAdapter insertAdapter;

  /**
   * Holds the full-row UPDATE statement; update calls its handle, which returns the number of rows
   * changed.
   */
  public final EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * DELETE statement with a single id placeholder, wrapped in a SharedSQLiteStatement so one
   * compiled statement can be reused between calls.
   */
  public final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Only creates the adapter and statement objects; no SQL runs during construction.
   */
  public WidgetDao(final RoomDatabase database) {
    this.database = database;
    insertAdapter = new EntityInsertionAdapter<WidgetConfig>(database) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a conflicting row such as a duplicate key is skipped without error, so
        // the row already stored keeps its old values.
        return "INSERT OR IGNORE INTO `ds_widgets`(`widget_id`,`type`,`subtype`,`icon_type`,`location_type`,`latitude`,`longitude`,`address`,`bg_color`,`text_color`,`use_feels_like`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 11 placeholders in the same order as the column list in the query: position 1 is
      // widget_id, 8 is address and 11 is use_feels_like. Each nullable field is bound as SQL NULL
      // when it is null, because unboxing a null Integer or Double for bindLong or bindDouble
      // would throw NullPointerException.
      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetConfig value) {
        if (value.widgetId == null) {
          stmt.bindNull(1);
        } else {
          // The Integer is widened to long for bindLong; a widgetId of 7 binds 7 at position 1.
          stmt.bindLong(1, value.widgetId);
        }

        if (value.widgetType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.widgetType);
        }

        if (value.subtype == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.subtype);
        }

        if (value.iconType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.iconType);
        }

        if (value.locationType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.locationType);
        }

        if (value.latitude == null) {
          stmt.bindNull(6);
        } else {
          // Coordinates go through bindDouble so fractions are kept; 51.5074 is stored as a REAL,
          // not cut down to 51.
          stmt.bindDouble(6, value.latitude);
        }

        if (value.longitude == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.longitude);
        }

        if (value.locationName == null) {
          stmt.bindNull(8);
        } else {
          // address is the only text column, and it is filled from locationName with bindString.
          stmt.bindString(8, value.locationName);
        }

        if (value.bgColor == null) {
          stmt.bindNull(9);
        } else {
          // A negative Integer widens to the same negative long, so -16777216 is stored as
          // -16777216 and reads back unchanged through getInt.
          stmt.bindLong(9, value.bgColor);
        }

        if (value.textColor == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.textColor);
        }

        if (value.useFeelsLike == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.useFeelsLike);
        }
      }
    };
    // Deletion adapter; created but never stored.
    new EntityDeletionOrUpdateAdapter<WidgetConfig>(database) {
      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetConfig value) {
        if (value.widgetId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.widgetId);
        }
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `ds_widgets` WHERE `widget_id` = ?";
      }
    };
    updateAdapter = new EntityDeletionOrUpdateAdapter<WidgetConfig>(database) {
      // Binds 12 placeholders. Positions 1 to 11 follow the insert order for the SET list, and
      // position 12 repeats widgetId for the WHERE clause. The row is matched by its own key, and
      // that key is rewritten to the same value.
      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetConfig value) {
        if (value.widgetId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.widgetId);
        }

        if (value.widgetType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.widgetType);
        }

        if (value.subtype == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.subtype);
        }

        if (value.iconType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.iconType);
        }

        if (value.locationType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.locationType);
        }

        if (value.latitude == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.latitude);
        }

        if (value.longitude == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.longitude);
        }

        if (value.locationName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.locationName);
        }

        if (value.bgColor == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.bgColor);
        }

        if (value.textColor == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.textColor);
        }

        if (value.useFeelsLike == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.useFeelsLike);
        }

        // When widgetId is null, the WHERE clause becomes widget_id = NULL, which is never true in
        // SQL, so no row changes and handle reports 0.
        if (value.widgetId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.widgetId);
        }
      }

      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict undoes this statement and raises an exception. The
        // exception leaves update before setTransactionSuccessful runs, so the transaction rolls
        // back.
        return "UPDATE OR ABORT `ds_widgets` SET `widget_id` = ?,`type` = ?,`subtype` = ?,`icon_type` = ?,`location_type` = ?,`latitude` = ?,`longitude` = ?,`address` = ?,`bg_color` = ?,`text_color` = ?,`use_feels_like` = ? WHERE `widget_id` = ?";
      }
    };
    deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Callers bind the id at index 1 before executing the statement.
        final String query = "DELETE FROM ds_widgets WHERE widget_id = ?";
        return query;
      }
    };
  }

  /**
   * Runs one insert in a transaction and returns the row id from insertAndReturnId. When OR IGNORE
   * skips a conflicting row, Android's SQLite returns -1 rather than the id of the row already
   * stored.
   */
  @Override
  public long insert(final WidgetConfig widget) {
    database.beginTransaction();
    try {
      long _result = insertAdapter.insertAndReturnId(widget);
      // Runs only if the insert did not throw. If insertAndReturnId fails, this line is skipped
      // and endTransaction in finally rolls back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed: 1 when a row with the object's widget_id exists, and 0
   * when none does, including when widgetId is null.
   */
  @Override
  public int update(final WidgetConfig widget) {
    int _total = 0;
    database.beginTransaction();
    try {
      // _total starts at 0 and receives a single handle result, so it is exactly that statement's
      // changed-row count.
      _total +=updateAdapter.handle(widget);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * The base implementation runs inside this transaction, so every statement it issues commits or
   * rolls back together. Any nested begin and end pairs, such as those in insert or update if the
   * base calls them, join this outer transaction instead of committing on their own. The boolean
   * result is passed through unchanged.
   */
  @Override
  public boolean upsert(final WidgetConfig widgetConfig) {
    database.beginTransaction();
    try {
      boolean _result = super.upsert(widgetConfig);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Builds a DELETE with one placeholder per id. For example, ids {3, 8, 12} give "widget_id in
   * (?,?,?)", with 3, 8 and 12 bound at indexes 1 to 3. A repeated id does no harm, since IN only
   * tests membership, and ids with no row are ignored.
   */
  @Override
  public void deleteByIds(final int[] ids) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM ds_widgets WHERE widget_id in (");
    final int _inputSize = ids.length;
    // Writes ids.length comma-separated question marks. An empty array writes none, and the loop
    // below then binds nothing.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled before the transaction starts; only its execution runs inside the
    // transaction.
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    for (int _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    database.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows deleted, and this method discards it
      // because it returns void.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns one WidgetConfig per matching row, in the order SQLite yields them, since there is no
   * ORDER BY; this is not the order of ids. Ids with no row are absent from the result, and a
   * repeated id does not repeat a row.
   */
  @Override
  public List<WidgetConfig> findByIds(final int[] ids) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM ds_widgets WHERE widget_id in (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders so the acquired query is sized for
    // every bind; 0 + n is simply n.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = database.query(_statement);
    try {
      // Column indexes are looked up once by name before the loop, and getColumnIndexOrThrow
      // throws IllegalArgumentException if a column is missing. The column string decides what is
      // read: _cursorIndexOfStyle, for example, points at subtype.
      final int _cursorIndexOfWidgetId = _cursor.getColumnIndexOrThrow("widget_id");
      final int _cursorIndexOfWidgetType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStyle = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfTextSize = _cursor.getColumnIndexOrThrow("icon_type");
      final int _cursorIndexOfLocationState = _cursor.getColumnIndexOrThrow("location_type");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLocationName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfOpacity = _cursor.getColumnIndexOrThrow("bg_color");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("text_color");
      final int _cursorIndexOfAutoLocation = _cursor.getColumnIndexOrThrow("use_feels_like");
      // The list is presized to the cursor's row count, so the adds below never grow it.
      final List<WidgetConfig> _result = new ArrayList<WidgetConfig>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WidgetConfig _item_1;
        final Integer _tmpWidgetId;
        // The isNull checks keep SQL NULL as a null Integer or Double, because getInt and
        // getDouble alone give no way to tell NULL from a stored 0.
        if (_cursor.isNull(_cursorIndexOfWidgetId)) {
          _tmpWidgetId = null;
        } else {
          _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        }
        final Integer _tmpWidgetType;
        if (_cursor.isNull(_cursorIndexOfWidgetType)) {
          _tmpWidgetType = null;
        } else {
          _tmpWidgetType = _cursor.getInt(_cursorIndexOfWidgetType);
        }
        final Integer _tmpStyle;
        if (_cursor.isNull(_cursorIndexOfStyle)) {
          _tmpStyle = null;
        } else {
          _tmpStyle = _cursor.getInt(_cursorIndexOfStyle);
        }
        final Integer _tmpTextSize;
        if (_cursor.isNull(_cursorIndexOfTextSize)) {
          _tmpTextSize = null;
        } else {
          _tmpTextSize = _cursor.getInt(_cursorIndexOfTextSize);
        }
        final Integer _tmpLocationState;
        if (_cursor.isNull(_cursorIndexOfLocationState)) {
          _tmpLocationState = null;
        } else {
          _tmpLocationState = _cursor.getInt(_cursorIndexOfLocationState);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpLocationName;
        // No isNull check is needed for address, because getString on Android's SQLite cursor
        // already returns null for a NULL column.
        _tmpLocationName = _cursor.getString(_cursorIndexOfLocationName);
        final Integer _tmpOpacity;
        if (_cursor.isNull(_cursorIndexOfOpacity)) {
          _tmpOpacity = null;
        } else {
          _tmpOpacity = _cursor.getInt(_cursorIndexOfOpacity);
        }
        final Integer _tmpInterval;
        if (_cursor.isNull(_cursorIndexOfInterval)) {
          _tmpInterval = null;
        } else {
          _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        }
        final Integer _tmpAutoLocation;
        if (_cursor.isNull(_cursorIndexOfAutoLocation)) {
          _tmpAutoLocation = null;
        } else {
          _tmpAutoLocation = _cursor.getInt(_cursorIndexOfAutoLocation);
        }
        // Constructor arguments follow the table's column order: widget_id, type, subtype,
        // icon_type, location_type, latitude, longitude, address, bg_color, text_color and
        // use_feels_like.
        _item_1 = new WidgetConfig(_tmpWidgetId,_tmpWidgetType,_tmpStyle,_tmpTextSize,_tmpLocationState,_tmpLatitude,_tmpLongitude,_tmpLocationName,_tmpOpacity,_tmpInterval,_tmpAutoLocation);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Runs even when mapping throws. Closing the cursor first and then releasing returns the
      // RoomSQLiteQuery to Room's shared pool, so it must not be touched after this.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row in ds_widgets, in SQLite's order with no sort, and an empty list when the
   * table is empty.
   */
  @Override
  public List<WidgetConfig> getAll() {
    final String _sql = "SELECT * FROM ds_widgets";
    // Acquired with 0 arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfWidgetId = _cursor.getColumnIndexOrThrow("widget_id");
      final int _cursorIndexOfWidgetType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStyle = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfTextSize = _cursor.getColumnIndexOrThrow("icon_type");
      final int _cursorIndexOfLocationState = _cursor.getColumnIndexOrThrow("location_type");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLocationName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfOpacity = _cursor.getColumnIndexOrThrow("bg_color");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("text_color");
      final int _cursorIndexOfAutoLocation = _cursor.getColumnIndexOrThrow("use_feels_like");
      // Same presizing as the other list queries: the capacity equals the number of rows returned.
      final List<WidgetConfig> _result = new ArrayList<WidgetConfig>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WidgetConfig _item;
        final Integer _tmpWidgetId;
        if (_cursor.isNull(_cursorIndexOfWidgetId)) {
          _tmpWidgetId = null;
        } else {
          _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        }
        final Integer _tmpWidgetType;
        if (_cursor.isNull(_cursorIndexOfWidgetType)) {
          _tmpWidgetType = null;
        } else {
          _tmpWidgetType = _cursor.getInt(_cursorIndexOfWidgetType);
        }
        final Integer _tmpStyle;
        if (_cursor.isNull(_cursorIndexOfStyle)) {
          _tmpStyle = null;
        } else {
          _tmpStyle = _cursor.getInt(_cursorIndexOfStyle);
        }
        final Integer _tmpTextSize;
        if (_cursor.isNull(_cursorIndexOfTextSize)) {
          _tmpTextSize = null;
        } else {
          _tmpTextSize = _cursor.getInt(_cursorIndexOfTextSize);
        }
        final Integer _tmpLocationState;
        if (_cursor.isNull(_cursorIndexOfLocationState)) {
          _tmpLocationState = null;
        } else {
          _tmpLocationState = _cursor.getInt(_cursorIndexOfLocationState);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpLocationName;
        _tmpLocationName = _cursor.getString(_cursorIndexOfLocationName);
        final Integer _tmpOpacity;
        if (_cursor.isNull(_cursorIndexOfOpacity)) {
          _tmpOpacity = null;
        } else {
          _tmpOpacity = _cursor.getInt(_cursorIndexOfOpacity);
        }
        final Integer _tmpInterval;
        if (_cursor.isNull(_cursorIndexOfInterval)) {
          _tmpInterval = null;
        } else {
          _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        }
        final Integer _tmpAutoLocation;
        if (_cursor.isNull(_cursorIndexOfAutoLocation)) {
          _tmpAutoLocation = null;
        } else {
          _tmpAutoLocation = _cursor.getInt(_cursorIndexOfAutoLocation);
        }
        // Same column-to-argument order as the other readers, so a row read here and passed to
        // update writes each value back to the column it came from.
        _item = new WidgetConfig(_tmpWidgetId,_tmpWidgetType,_tmpStyle,_tmpTextSize,_tmpLocationState,_tmpLatitude,_tmpLongitude,_tmpLocationName,_tmpOpacity,_tmpInterval,_tmpAutoLocation);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Puts the base-class logic in one transaction: if it throws partway through, endTransaction
   * runs without the success mark and no change from the call is kept.
   */
  @Override
  public void updateValuesByIds(final int[] ids, final int[] values) {
    database.beginTransaction();
    try {
      super.updateValuesByIds(ids,values);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * LIMIT 1 together with moveToFirst returns the first row with that id, or null when no row has
   * it, so callers must handle null.
   */
  @Override
  public WidgetConfig findById(final int id) {
    final String _sql = "SELECT * FROM ds_widgets WHERE widget_id = ? LIMIT 1";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // The int id is widened to long for bindLong; an id of 42 binds 42 at index 1.
    _statement.bindLong(1, id);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfWidgetId = _cursor.getColumnIndexOrThrow("widget_id");
      final int _cursorIndexOfWidgetType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStyle = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfTextSize = _cursor.getColumnIndexOrThrow("icon_type");
      final int _cursorIndexOfLocationState = _cursor.getColumnIndexOrThrow("location_type");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLocationName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfOpacity = _cursor.getColumnIndexOrThrow("bg_color");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("text_color");
      final int _cursorIndexOfAutoLocation = _cursor.getColumnIndexOrThrow("use_feels_like");
      final WidgetConfig _result;
      // Reads only the first row; with LIMIT 1 there is never a second row.
      if(_cursor.moveToFirst()) {
        final Integer _tmpWidgetId;
        if (_cursor.isNull(_cursorIndexOfWidgetId)) {
          _tmpWidgetId = null;
        } else {
          _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        }
        final Integer _tmpWidgetType;
        if (_cursor.isNull(_cursorIndexOfWidgetType)) {
          _tmpWidgetType = null;
        } else {
          _tmpWidgetType = _cursor.getInt(_cursorIndexOfWidgetType);
        }
        final Integer _tmpStyle;
        if (_cursor.isNull(_cursorIndexOfStyle)) {
          _tmpStyle = null;
        } else {
          _tmpStyle = _cursor.getInt(_cursorIndexOfStyle);
        }
        final Integer _tmpTextSize;
        if (_cursor.isNull(_cursorIndexOfTextSize)) {
          _tmpTextSize = null;
        } else {
          _tmpTextSize = _cursor.getInt(_cursorIndexOfTextSize);
        }
        final Integer _tmpLocationState;
        if (_cursor.isNull(_cursorIndexOfLocationState)) {
          _tmpLocationState = null;
        } else {
          _tmpLocationState = _cursor.getInt(_cursorIndexOfLocationState);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpLocationName;
        _tmpLocationName = _cursor.getString(_cursorIndexOfLocationName);
        final Integer _tmpOpacity;
        if (_cursor.isNull(_cursorIndexOfOpacity)) {
          _tmpOpacity = null;
        } else {
          _tmpOpacity = _cursor.getInt(_cursorIndexOfOpacity);
        }
        final Integer _tmpInterval;
        if (_cursor.isNull(_cursorIndexOfInterval)) {
          _tmpInterval = null;
        } else {
          _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        }
        final Integer _tmpAutoLocation;
        if (_cursor.isNull(_cursorIndexOfAutoLocation)) {
          _tmpAutoLocation = null;
        } else {
          _tmpAutoLocation = _cursor.getInt(_cursorIndexOfAutoLocation);
        }
        _result = new WidgetConfig(_tmpWidgetId,_tmpWidgetType,_tmpStyle,_tmpTextSize,_tmpLocationState,_tmpLatitude,_tmpLongitude,_tmpLocationName,_tmpOpacity,_tmpInterval,_tmpAutoLocation);
      } else {
        // No matching row leaves the result null instead of throwing.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row whose location_type equals the argument, or an empty list when none do. Rows
   * whose location_type is NULL never match, since NULL = ? is not true.
   */
  @Override
  public List<WidgetConfig> findByLocationType(final int type) {
    // Filters on location_type, the column read into locationType, not on the type column.
    final String _sql = "SELECT * FROM ds_widgets WHERE location_type = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    _statement.bindLong(1, type);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfWidgetId = _cursor.getColumnIndexOrThrow("widget_id");
      final int _cursorIndexOfWidgetType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStyle = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfTextSize = _cursor.getColumnIndexOrThrow("icon_type");
      final int _cursorIndexOfLocationState = _cursor.getColumnIndexOrThrow("location_type");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLocationName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfOpacity = _cursor.getColumnIndexOrThrow("bg_color");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("text_color");
      final int _cursorIndexOfAutoLocation = _cursor.getColumnIndexOrThrow("use_feels_like");
      // Presized from getCount, like the other list queries.
      final List<WidgetConfig> _result = new ArrayList<WidgetConfig>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WidgetConfig _item;
        final Integer _tmpWidgetId;
        if (_cursor.isNull(_cursorIndexOfWidgetId)) {
          _tmpWidgetId = null;
        } else {
          _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        }
        final Integer _tmpWidgetType;
        if (_cursor.isNull(_cursorIndexOfWidgetType)) {
          _tmpWidgetType = null;
        } else {
          _tmpWidgetType = _cursor.getInt(_cursorIndexOfWidgetType);
        }
        final Integer _tmpStyle;
        if (_cursor.isNull(_cursorIndexOfStyle)) {
          _tmpStyle = null;
        } else {
          _tmpStyle = _cursor.getInt(_cursorIndexOfStyle);
        }
        final Integer _tmpTextSize;
        if (_cursor.isNull(_cursorIndexOfTextSize)) {
          _tmpTextSize = null;
        } else {
          _tmpTextSize = _cursor.getInt(_cursorIndexOfTextSize);
        }
        final Integer _tmpLocationState;
        if (_cursor.isNull(_cursorIndexOfLocationState)) {
          _tmpLocationState = null;
        } else {
          _tmpLocationState = _cursor.getInt(_cursorIndexOfLocationState);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpLocationName;
        _tmpLocationName = _cursor.getString(_cursorIndexOfLocationName);
        final Integer _tmpOpacity;
        if (_cursor.isNull(_cursorIndexOfOpacity)) {
          _tmpOpacity = null;
        } else {
          _tmpOpacity = _cursor.getInt(_cursorIndexOfOpacity);
        }
        final Integer _tmpInterval;
        if (_cursor.isNull(_cursorIndexOfInterval)) {
          _tmpInterval = null;
        } else {
          _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        }
        final Integer _tmpAutoLocation;
        if (_cursor.isNull(_cursorIndexOfAutoLocation)) {
          _tmpAutoLocation = null;
        } else {
          _tmpAutoLocation = _cursor.getInt(_cursorIndexOfAutoLocation);
        }
        // Each matching row becomes a WidgetConfig built with the same column-to-argument order
        // used in every other reader.
        _item = new WidgetConfig(_tmpWidgetId,_tmpWidgetType,_tmpStyle,_tmpTextSize,_tmpLocationState,_tmpLatitude,_tmpLongitude,_tmpLocationName,_tmpOpacity,_tmpInterval,_tmpAutoLocation);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Both coordinates must match with exact REAL equality. A row stored with latitude 51.5 matches
   * lat 51.5 but not 51.50001, and rows with a NULL coordinate never match.
   */
  @Override
  public List<WidgetConfig> findByCoordinates(final double lat, final double lon) {
    final String _sql = "SELECT * FROM ds_widgets WHERE latitude = ? AND longitude = ?";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // lat fills the first placeholder (latitude) and lon the second (longitude); swapping these
    // indexes would search transposed coordinates.
    _statement.bindDouble(_argIndex, lat);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, lon);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfWidgetId = _cursor.getColumnIndexOrThrow("widget_id");
      final int _cursorIndexOfWidgetType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStyle = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfTextSize = _cursor.getColumnIndexOrThrow("icon_type");
      final int _cursorIndexOfLocationState = _cursor.getColumnIndexOrThrow("location_type");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLocationName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfOpacity = _cursor.getColumnIndexOrThrow("bg_color");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("text_color");
      final int _cursorIndexOfAutoLocation = _cursor.getColumnIndexOrThrow("use_feels_like");
      // An empty list comes back when no row has exactly these coordinates.
      final List<WidgetConfig> _result = new ArrayList<WidgetConfig>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WidgetConfig _item;
        final Integer _tmpWidgetId;
        if (_cursor.isNull(_cursorIndexOfWidgetId)) {
          _tmpWidgetId = null;
        } else {
          _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        }
        final Integer _tmpWidgetType;
        if (_cursor.isNull(_cursorIndexOfWidgetType)) {
          _tmpWidgetType = null;
        } else {
          _tmpWidgetType = _cursor.getInt(_cursorIndexOfWidgetType);
        }
        final Integer _tmpStyle;
        if (_cursor.isNull(_cursorIndexOfStyle)) {
          _tmpStyle = null;
        } else {
          _tmpStyle = _cursor.getInt(_cursorIndexOfStyle);
        }
        final Integer _tmpTextSize;
        if (_cursor.isNull(_cursorIndexOfTextSize)) {
          _tmpTextSize = null;
        } else {
          _tmpTextSize = _cursor.getInt(_cursorIndexOfTextSize);
        }
        final Integer _tmpLocationState;
        if (_cursor.isNull(_cursorIndexOfLocationState)) {
          _tmpLocationState = null;
        } else {
          _tmpLocationState = _cursor.getInt(_cursorIndexOfLocationState);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpLocationName;
        _tmpLocationName = _cursor.getString(_cursorIndexOfLocationName);
        final Integer _tmpOpacity;
        if (_cursor.isNull(_cursorIndexOfOpacity)) {
          _tmpOpacity = null;
        } else {
          _tmpOpacity = _cursor.getInt(_cursorIndexOfOpacity);
        }
        final Integer _tmpInterval;
        if (_cursor.isNull(_cursorIndexOfInterval)) {
          _tmpInterval = null;
        } else {
          _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        }
        final Integer _tmpAutoLocation;
        if (_cursor.isNull(_cursorIndexOfAutoLocation)) {
          _tmpAutoLocation = null;
        } else {
          _tmpAutoLocation = _cursor.getInt(_cursorIndexOfAutoLocation);
        }
        _item = new WidgetConfig(_tmpWidgetId,_tmpWidgetType,_tmpStyle,_tmpTextSize,_tmpLocationState,_tmpLatitude,_tmpLongitude,_tmpLocationName,_tmpOpacity,_tmpInterval,_tmpAutoLocation);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the number of rows in ds_widgets; an empty table gives 0.
   */
  @Override
  public int count() {
    final String _sql = "SELECT count(*) FROM ds_widgets";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _result;
      // count(*) always yields one row, so the else branch only guards against an empty cursor,
      // and getInt(0) reads the single count column.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if reading the count throws.
      _cursor.close();
      _statement.release();
    }
  }
}
