package net.bravidex.darksky.database;

import app.alarm.AlarmScheduleStore;
import app.alarm.CustomNotificationDao;
import app.alarm.ForecastDaoImpl;
import app.alarm.NotificationQueryDao;

import android.content.Context;

import g.r.f_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database at schema version 3; the hashes passed to the open helper tie the stored file
 * to this schema.
 */
public final class AppDatabase_Impl extends AppDatabase {
    public volatile AlarmScheduleStore customNotificationDao;
    public volatile NotificationQueryDao forecastDao;

    @Override
    public g.s.a.c a(g.r.a_2 configuration) {
        // Version 3 must match the highest migration target in AppDatabase.
        f_2 openCallback = new f_2(configuration, new f_2.a_2(3) {
            @Override
            public void a(g.s.a.b _db) {
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE TABLE IF NOT EXISTS `custom_notification` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT, `hour` INTEGER, `minute` INTEGER, `notify` INTEGER)");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE TABLE IF NOT EXISTS `custom_notification_trigger` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `parameter` TEXT, `time_range` TEXT, `condition` TEXT, `threshold` REAL, `units` TEXT, `parent_notification` INTEGER, FOREIGN KEY(`parent_notification`) REFERENCES `custom_notification`(`_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE  INDEX `index_cnt_parent_notification` ON `custom_notification_trigger` (`parent_notification`)");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE TABLE IF NOT EXISTS `forecast` (`_id` TEXT NOT NULL, `json` TEXT, `latitude` REAL, `longitude` REAL, `last_updated` INTEGER, PRIMARY KEY(`_id`))");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((g.s.a.g.a_2) _db).e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8902782ef563015653a84be34d3178e2\")");
            }

            // Drops every table, used when a destructive rebuild replaces migration.
            @Override
            public void b(g.s.a.b _db) {
                ((g.s.a.g.a_2) _db).e.execSQL("DROP TABLE IF EXISTS `custom_notification`");
                ((g.s.a.g.a_2) _db).e.execSQL("DROP TABLE IF EXISTS `custom_notification_trigger`");
                ((g.s.a.g.a_2) _db).e.execSQL("DROP TABLE IF EXISTS `forecast`");
            }

            @Override
            public void c(g.s.a.b _db) {
                // Passes creation on to registered callbacks, such as the one added in
                // AppDatabase.buildDatabase.
                if (g_4 != null) {
                    for (int _i = 0, _size = g_4.size(); _i < _size; _i++) {
                        g_4.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(g.s.a.b _db) {
                // Stores the open database before the callbacks run, so code they trigger can use
                // it.
                a_5 = _db;
                ((g.s.a.g.a_2) _db).e.execSQL("PRAGMA foreign_keys = ON");
                AppDatabase_Impl.this.a(_db);
                if (g_4 != null) {
                    for (int _i = 0, _size = g_4.size(); _i < _size; _i++) {
                        g_4.get(_i).a();
                    }
                }
            }

            // Checks, after a migration, that each table matches the expected columns, keys and
            // indices. A mismatch throws rather than running on a drifted schema.
            @Override
            public void e(g.s.a.b _db) {
                final HashMap<String, g.r.j.b.a_2> _columnsCustomNotification = new HashMap<String, g.r.j.b.a_2>(5);
                // In these column entries, the boolean is NOT NULL and the last number is the
                // position in the primary key; zero means the column is not part of it.
                _columnsCustomNotification.put("_id", new g.r.j.b.a_2("_id", "INTEGER", false, 1));
                _columnsCustomNotification.put("title", new g.r.j.b.a_2("title", "TEXT", false, 0));
                _columnsCustomNotification.put("hour", new g.r.j.b.a_2("hour", "INTEGER", false, 0));
                _columnsCustomNotification.put("minute", new g.r.j.b.a_2("minute", "INTEGER", false, 0));
                _columnsCustomNotification.put("notify", new g.r.j.b.a_2("notify", "INTEGER", false, 0));
                final HashSet<g.r.j.b.b_2> _foreignKeysCustomNotification = new HashSet<g.r.j.b.b_2>(0);
                final HashSet<g.r.j.b.d> _indicesCustomNotification = new HashSet<g.r.j.b.d>(0);
                final g.r.j.b _infoCustomNotification = new g.r.j.b("custom_notification", _columnsCustomNotification, _foreignKeysCustomNotification, _indicesCustomNotification);
                final g.r.j.b _existingCustomNotification = g.r.j.b.a(_db, "custom_notification");
                if (! _infoCustomNotification.equals(_existingCustomNotification)) {
                    throw new IllegalStateException("Migration didn't properly handle custom_notification(net.bravidex.darksky.database.entity.CustomNotificationParentEntity).\n"
                            + " Expected:\n" + _infoCustomNotification + "\n"
                            + " Found:\n" + _existingCustomNotification);
                }
                final HashMap<String, g.r.j.b.a_2> _columnsCustomNotificationTrigger = new HashMap<String, g.r.j.b.a_2>(7);
                _columnsCustomNotificationTrigger.put("_id", new g.r.j.b.a_2("_id", "INTEGER", false, 1));
                _columnsCustomNotificationTrigger.put("parameter", new g.r.j.b.a_2("parameter", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("time_range", new g.r.j.b.a_2("time_range", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("condition", new g.r.j.b.a_2("condition", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("threshold", new g.r.j.b.a_2("threshold", "REAL", false, 0));
                _columnsCustomNotificationTrigger.put("units", new g.r.j.b.a_2("units", "TEXT", false, 0));
                _columnsCustomNotificationTrigger.put("parent_notification", new g.r.j.b.a_2("parent_notification", "INTEGER", false, 0));
                final HashSet<g.r.j.b.b_2> _foreignKeysCustomNotificationTrigger = new HashSet<g.r.j.b.b_2>(1);
                _foreignKeysCustomNotificationTrigger.add(new g.r.j.b.b_2("custom_notification", "NO ACTION", "NO ACTION", Arrays.asList("parent_notification"), Arrays.asList("_id")));
                final HashSet<g.r.j.b.d> _indicesCustomNotificationTrigger = new HashSet<g.r.j.b.d>(1);
                _indicesCustomNotificationTrigger.add(new g.r.j.b.d("index_cnt_parent_notification", false, Arrays.asList("parent_notification")));
                final g.r.j.b _infoCustomNotificationTrigger = new g.r.j.b("custom_notification_trigger", _columnsCustomNotificationTrigger, _foreignKeysCustomNotificationTrigger, _indicesCustomNotificationTrigger);
                final g.r.j.b _existingCustomNotificationTrigger = g.r.j.b.a(_db, "custom_notification_trigger");
                if (! _infoCustomNotificationTrigger.equals(_existingCustomNotificationTrigger)) {
                    throw new IllegalStateException("Migration didn't properly handle custom_notification_trigger(net.bravidex.darksky.database.entity.CustomNotificationTriggerEntity).\n"
                            + " Expected:\n" + _infoCustomNotificationTrigger + "\n"
                            + " Found:\n" + _existingCustomNotificationTrigger);
                }
                final HashMap<String, g.r.j.b.a_2> _columnsForecast = new HashMap<String, g.r.j.b.a_2>(5);
                // Only forecast._id is declared NOT NULL, so the migration's CREATE for this table
                // must keep it.
                _columnsForecast.put("_id", new g.r.j.b.a_2("_id", "TEXT", true, 1));
                _columnsForecast.put("json", new g.r.j.b.a_2("json", "TEXT", false, 0));
                _columnsForecast.put("latitude", new g.r.j.b.a_2("latitude", "REAL", false, 0));
                _columnsForecast.put("longitude", new g.r.j.b.a_2("longitude", "REAL", false, 0));
                _columnsForecast.put("last_updated", new g.r.j.b.a_2("last_updated", "INTEGER", false, 0));
                final HashSet<g.r.j.b.b_2> _foreignKeysForecast = new HashSet<g.r.j.b.b_2>(0);
                final HashSet<g.r.j.b.d> _indicesForecast = new HashSet<g.r.j.b.d>(0);
                final g.r.j.b _infoForecast = new g.r.j.b("forecast", _columnsForecast, _foreignKeysForecast, _indicesForecast);
                final g.r.j.b _existingForecast = g.r.j.b.a(_db, "forecast");
                if (! _infoForecast.equals(_existingForecast)) {
                    throw new IllegalStateException("Migration didn't properly handle forecast(net.bravidex.darksky.database.entity.ForecastEntity).\n"
                            + " Expected:\n" + _infoForecast + "\n"
                            + " Found:\n" + _existingForecast);
                }
            }
        }, "8902782ef563015653a84be34d3178e2", "8d77bbfbecf4e11c06c3e3acfaec7a4d");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final g.s.a.c.b _sqliteConfig = new g.s.a.c.b(_context, _name, openCallback);
        return ((g.s.a.g.c) configuration.a).a(_sqliteConfig);
    }

    @Override
    public g.r.d c() {
        // Lists the tables whose changes are tracked for observers.
        return new g.r.d(this, "custom_notification","custom_notification_trigger","forecast");
    }

    /**
     * Double-checked lazy creation; the volatile field makes the instance safe to publish across
     * threads.
     */
    @Override
    public AlarmScheduleStore customNotificationDao() {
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
