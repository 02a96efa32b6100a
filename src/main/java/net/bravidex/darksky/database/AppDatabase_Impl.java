/*
 * Concrete form of AppDatabase that defines version 3 of the schema: the custom_notification and
 * custom_notification_trigger tables joined by a foreign key, plus the forecast cache.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates tables on a fresh file, turns on
 * foreign keys and forwards open and create events to registered callbacks. After migrations the
 * same delegate compares each live table with the expected layout. The invalidation tracker
 * watches all three tables, clearAllTables empties them in one transaction, and the DAO accessors
 * build each DAO lazily once and then share it.
 */
package net.bravidex.darksky.database;

import app.alarm.AlarmScheduleStore;
import app.alarm.CustomNotificationDao;
import app.alarm.ForecastDaoImpl;
import app.alarm.NotificationQueryDao;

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

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Cached DAOs, volatile so the unlocked first check in the accessors sees a fully built
     * object.
     */
    public volatile AlarmScheduleStore customNotificationDao;
    public volatile NotificationQueryDao forecastDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // This version must equal the end of the registered migration chain (1 to 2 to 3); a
        // higher number would leave older files with no migration path.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Runs only for a brand new file and writes the full current schema directly, so
                // no migration is applied to it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `custom_notification` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT, `hour` INTEGER, `minute` INTEGER, `notify` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `custom_notification_trigger` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `parameter` TEXT, `time_range` TEXT, `condition` TEXT, `threshold` REAL, `units` TEXT, `parent_notification` INTEGER, FOREIGN KEY(`parent_notification`) REFERENCES `custom_notification`(`_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                _db.execSQL("CREATE  INDEX `index_cnt_parent_notification` ON `custom_notification_trigger` (`parent_notification`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `forecast` (`_id` TEXT NOT NULL, `json` TEXT, `latitude` REAL, `longitude` REAL, `last_updated` INTEGER, PRIMARY KEY(`_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity string under the fixed row id 42; it must equal the
                // first string passed to RoomOpenHelper below, which is compared with the stored
                // value on every open.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8902782ef563015653a84be34d3178e2\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops the three entity tables but leaves room_master_table, whose row
                // createAllTables later overwrites with INSERT OR REPLACE.
                _db.execSQL("DROP TABLE IF EXISTS `custom_notification`");
                _db.execSQL("DROP TABLE IF EXISTS `custom_notification_trigger`");
                _db.execSQL("DROP TABLE IF EXISTS `forecast`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Forwards to each registered callback in order; this is how the seeding callback
                // from AppDatabase runs, only for a new file.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                _db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Runs after migrations: each table's expected columns, foreign keys and indexes
                // are built and compared with what TableInfo.read finds. Any difference throws
                // IllegalStateException showing both layouts, so a migration that misses a column
                // or index stops the open. Column arguments are name, type, not-null flag and
                // primary key position, where 0 means not part of the key.
                final HashMap<String, TableInfo.Column> _columnsCustomNotification = new HashMap<String, TableInfo.Column>(5);
                _columnsCustomNotification.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsCustomNotification.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsCustomNotification.put("hour", new TableInfo.Column("hour", "INTEGER", false, 0));
                _columnsCustomNotification.put("minute", new TableInfo.Column("minute", "INTEGER", false, 0));
                _columnsCustomNotification.put("notify", new TableInfo.Column("notify", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCustomNotification = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCustomNotification = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCustomNotification = new TableInfo("custom_notification", _columnsCustomNotification, _foreignKeysCustomNotification, _indicesCustomNotification);
                final TableInfo _existingCustomNotification = TableInfo.read(_db, "custom_notification");
                if (! _infoCustomNotification.equals(_existingCustomNotification)) {
                    throw new IllegalStateException("Migration didn't properly handle custom_notification(net.bravidex.darksky.database.entity.CustomNotificationParentEntity).\n"
                            + " Expected:\n" + _infoCustomNotification + "\n"
                            + " Found:\n" + _existingCustomNotification);
                }
                final HashMap<String, TableInfo.Column> _columnsCustomNotificationTrigger = new HashMap<String, TableInfo.Column>(7);
                _columnsCustomNotificationTrigger.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsCustomNotificationTrigger.put("parameter", new TableInfo.Column("parameter", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("time_range", new TableInfo.Column("time_range", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("condition", new TableInfo.Column("condition", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("threshold", new TableInfo.Column("threshold", "REAL", false, 0));
                _columnsCustomNotificationTrigger.put("units", new TableInfo.Column("units", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("parent_notification", new TableInfo.Column("parent_notification", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCustomNotificationTrigger = new HashSet<TableInfo.ForeignKey>(1);
                // The foreign key and index expected here are the ones createAllTables and
                // MIGRATION_1_2 create; renaming either on one side only makes this check fail.
                _foreignKeysCustomNotificationTrigger.add(new TableInfo.ForeignKey("custom_notification", "NO ACTION", "NO ACTION", Arrays.asList("parent_notification"), Arrays.asList("_id")));
                final HashSet<TableInfo.Index> _indicesCustomNotificationTrigger = new HashSet<TableInfo.Index>(1);
                _indicesCustomNotificationTrigger.add(new TableInfo.Index("index_cnt_parent_notification", false, Arrays.asList("parent_notification")));
                final TableInfo _infoCustomNotificationTrigger = new TableInfo("custom_notification_trigger", _columnsCustomNotificationTrigger, _foreignKeysCustomNotificationTrigger, _indicesCustomNotificationTrigger);
                final TableInfo _existingCustomNotificationTrigger = TableInfo.read(_db, "custom_notification_trigger");
                if (! _infoCustomNotificationTrigger.equals(_existingCustomNotificationTrigger)) {
                    throw new IllegalStateException("Migration didn't properly handle custom_notification_trigger(net.bravidex.darksky.database.entity.CustomNotificationTriggerEntity).\n"
                            + " Expected:\n" + _infoCustomNotificationTrigger + "\n"
                            + " Found:\n" + _existingCustomNotificationTrigger);
                }
                final HashMap<String, TableInfo.Column> _columnsForecast = new HashMap<String, TableInfo.Column>(5);
                // The forecast id is the only not-null column, matching TEXT NOT NULL in both
                // creation paths.
                _columnsForecast.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
                _columnsForecast.put("json", new TableInfo.Column("json", "TEXT", false, 0));
                _columnsForecast.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
                _columnsForecast.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
                _columnsForecast.put("last_updated", new TableInfo.Column("last_updated", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysForecast = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesForecast = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoForecast = new TableInfo("forecast", _columnsForecast, _foreignKeysForecast, _indicesForecast);
                final TableInfo _existingForecast = TableInfo.read(_db, "forecast");
                if (! _infoForecast.equals(_existingForecast)) {
                    throw new IllegalStateException("Migration didn't properly handle forecast(net.bravidex.darksky.database.entity.ForecastEntity).\n"
                            + " Expected:\n" + _infoForecast + "\n"
                            + " Found:\n" + _existingForecast);
                }
            }
        }, "8902782ef563015653a84be34d3178e2", "8d77bbfbecf4e11c06c3e3acfaec7a4d");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // A null context is rejected before the platform helper is built; the file name comes from
        // the configuration, so the name given to Room.databaseBuilder decides which file is
        // opened.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Lists every table whose changes notify observers; a new table not added here is not
        // watched.
        return new InvalidationTracker(this, "custom_notification","custom_notification_trigger","forecast");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since the deletes run synchronously on the writable
        // database.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deferring foreign key checks to commit lets custom_notification rows go first while
            // trigger rows still reference them; by commit both tables are empty, so no violation
            // is reported.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `custom_notification`");
            _db.execSQL("DELETE FROM `custom_notification_trigger`");
            _db.execSQL("DELETE FROM `forecast`");
            // Only a run that reaches this line is committed; if any DELETE throws, endTransaction
            // rolls all three back.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public AlarmScheduleStore customNotificationDao() {
        // Double-checked creation: the fast path returns the cached DAO without locking, and the
        // locked re-check keeps two threads from each building one.
        if (customNotificationDao != null) {
            return customNotificationDao;
        } else {
            synchronized(this) {
                if(customNotificationDao == null) {
                    customNotificationDao = new CustomNotificationDao(this);
                }
                return customNotificationDao;
            }
        }
    }

    @Override
    public NotificationQueryDao forecastDao() {
        // Same lazy, once-only creation as customNotificationDao, guarded by the same lock on this
        // database.
        if (forecastDao != null) {
            return forecastDao;
        } else {
            synchronized(this) {
                if(forecastDao == null) {
                    forecastDao = new ForecastDaoImpl(this);
                }
                return forecastDao;
            }
        }
    }
}
