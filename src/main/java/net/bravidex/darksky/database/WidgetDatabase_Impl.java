/*
 * Concrete form of WidgetDatabase defining schema version 2: one ds_widgets table keyed by
 * widget_id, with indexes on latitude, longitude and type. createOpenHelper wraps a RoomOpenHelper
 * delegate that creates the table on a fresh file and forwards create and open events to
 * registered callbacks such as WidgetSyncTask. After migrations the delegate checks the live table
 * against the expected layout. clearAllTables and the lazily built, shared DAO give other code its
 * access.
 */
package net.bravidex.darksky.database;

import app.alarm.WidgetDao;
import app.alarm.WidgetDaoBase;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class WidgetDatabase_Impl extends WidgetDatabase {
    public volatile WidgetDaoBase widgetDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 matches the end of the single migration in WidgetDatabase; a fresh file gets
        // the indexed table directly from createAllTables.
        final RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ds_widgets` (`widget_id` INTEGER NOT NULL, `type` INTEGER, `subtype` INTEGER, `icon_type` INTEGER, `location_type` INTEGER, `latitude` REAL, `longitude` REAL, `address` TEXT, `bg_color` INTEGER, `text_color` INTEGER, `use_feels_like` INTEGER, PRIMARY KEY(`widget_id`))");
                _db.execSQL("CREATE  INDEX `index_latitude` ON `ds_widgets` (`latitude`)");
                _db.execSQL("CREATE  INDEX `index_longitude` ON `ds_widgets` (`longitude`)");
                _db.execSQL("CREATE  INDEX `index_type` ON `ds_widgets` (`type`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the schema identity string; it must equal the first string passed to
                // RoomOpenHelper, which is checked against the stored row on each open.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f6dbd77ed7b1d74228caaaaac9011bad\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Removes only the widget table; room_master_table stays and its row is replaced
                // when tables are created again.
                _db.execSQL("DROP TABLE IF EXISTS `ds_widgets`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Each registered callback, including the WidgetSyncTask added in getInstance,
                // gets onCreate only when the file is first created.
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
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected layout after migrations: eleven columns where only widget_id is not
                // null and sits at key position 1, no foreign keys, and the three indexes
                // MIGRATION_1_2 adds; any mismatch with TableInfo.read throws
                // IllegalStateException showing both layouts.
                final HashMap<String, TableInfo.Column> _columnsDsWidgets = new HashMap<String, TableInfo.Column>(11);
                _columnsDsWidgets.put("widget_id", new TableInfo.Column("widget_id", "INTEGER", true, 1));
                _columnsDsWidgets.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
                _columnsDsWidgets.put("subtype", new TableInfo.Column("subtype", "INTEGER", false, 0));
                _columnsDsWidgets.put("icon_type", new TableInfo.Column("icon_type", "INTEGER", false, 0));
                _columnsDsWidgets.put("location_type", new TableInfo.Column("location_type", "INTEGER", false, 0));
                _columnsDsWidgets.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
                _columnsDsWidgets.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
                _columnsDsWidgets.put("address", new TableInfo.Column("address", "TEXT", false, 0));
                _columnsDsWidgets.put("bg_color", new TableInfo.Column("bg_color", "INTEGER", false, 0));
                _columnsDsWidgets.put("text_color", new TableInfo.Column("text_color", "INTEGER", false, 0));
                _columnsDsWidgets.put("use_feels_like", new TableInfo.Column("use_feels_like", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDsWidgets = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDsWidgets = new HashSet<TableInfo.Index>(3);
                _indicesDsWidgets.add(new TableInfo.Index("index_latitude", false, Arrays.asList("latitude")));
                _indicesDsWidgets.add(new TableInfo.Index("index_longitude", false, Arrays.asList("longitude")));
                _indicesDsWidgets.add(new TableInfo.Index("index_type", false, Arrays.asList("type")));
                final TableInfo _infoDsWidgets = new TableInfo("ds_widgets", _columnsDsWidgets, _foreignKeysDsWidgets, _indicesDsWidgets);
                final TableInfo _existingDsWidgets = TableInfo.read(_db, "ds_widgets");
                if (! _infoDsWidgets.equals(_existingDsWidgets)) {
                    throw new IllegalStateException("Migration didn't properly handle ds_widgets(net.bravidex.darksky.database.entity.WidgetEntity).\n"
                            + " Expected:\n" + _infoDsWidgets + "\n"
                            + " Found:\n" + _existingDsWidgets);
                }
            }
        }, "f6dbd77ed7b1d74228caaaaac9011bad", "8a9d960319f86aa5d1551f1468c17c96");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // A null context is rejected; the helper opens the file named in the configuration, which
        // is Widget.db when built through getInstance.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only ds_widgets is tracked for change notifications.
        return new InvalidationTracker(this, "ds_widgets");
    }

    @Override
    public void clearAllTables() {
        // Must run off the main thread; the single DELETE runs in a transaction that rolls back if
        // it throws, and no foreign key deferral is needed here.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ds_widgets`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public WidgetDaoBase widgetDao() {
        // Lazily builds one WidgetDao and shares it: an unlocked read comes first, then a re-check
        // under the database lock so concurrent first calls create only one.
        if (widgetDao != null) {
            return widgetDao;
        } else {
            synchronized(this) {
                if(widgetDao == null) {
                    widgetDao = new WidgetDao(this);
                }
                return widgetDao;
            }
        }
    }
}
