package net.bravidex.darksky.database;

import app.alarm.WidgetDao;
import app.alarm.WidgetDaoBase;

import android.content.Context;

import g.r.f_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete widget database at schema version 2, which must match the last migration target.
 */
public final class WidgetDatabase_Impl extends WidgetDatabase {
    public volatile WidgetDaoBase widgetDao;

    @Override
    public g.s.a.c a(g.r.a_2 configuration) {
        final f_2 openCallback = new f_2(configuration, new f_2.a_2(2) {
            @Override
            public void a(g.s.a.b _db) {
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE TABLE IF NOT EXISTS `ds_widgets` (`widget_id` INTEGER NOT NULL, `type` INTEGER, `subtype` INTEGER, `icon_type` INTEGER, `location_type` INTEGER, `latitude` REAL, `longitude` REAL, `address` TEXT, `bg_color` INTEGER, `text_color` INTEGER, `use_feels_like` INTEGER, PRIMARY KEY(`widget_id`))");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE  INDEX `index_latitude` ON `ds_widgets` (`latitude`)");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE  INDEX `index_longitude` ON `ds_widgets` (`longitude`)");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE  INDEX `index_type` ON `ds_widgets` (`type`)");
                ((g.s.a.g.a_2) _db).e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((g.s.a.g.a_2) _db).e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f6dbd77ed7b1d74228caaaaac9011bad\")");
            }

            @Override
            public void b(g.s.a.b _db) {
                ((g.s.a.g.a_2) _db).e.execSQL("DROP TABLE IF EXISTS `ds_widgets`");
            }

            @Override
            public void c(g.s.a.b _db) {
                // Passes creation on to callbacks such as WidgetSyncTask.
                if (g_4 != null) {
                    for (int _i = 0, _size = g_4.size(); _i < _size; _i++) {
                        g_4.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(g.s.a.b _db) {
                a_5 = _db;
                WidgetDatabase_Impl.this.a(_db);
                if (g_4 != null) {
                    for (int _i = 0, _size = g_4.size(); _i < _size; _i++) {
                        g_4.get(_i).a();
                    }
                }
            }

            @Override
            public void e(g.s.a.b _db) {
                // Expected shape of ds_widgets; any column, type, nullability or index drift after
                // a migration throws IllegalStateException.
                final HashMap<String, g.r.j.b.a_2> _columnsDsWidgets = new HashMap<String, g.r.j.b.a_2>(11);
                _columnsDsWidgets.put("widget_id", new g.r.j.b.a_2("widget_id", "INTEGER", true, 1));
                _columnsDsWidgets.put("type", new g.r.j.b.a_2("type", "INTEGER", false, 0));
                _columnsDsWidgets.put("subtype", new g.r.j.b.a_2("subtype", "INTEGER", false, 0));
                _columnsDsWidgets.put("icon_type", new g.r.j.b.a_2("icon_type", "INTEGER", false, 0));
                _columnsDsWidgets.put("location_type", new g.r.j.b.a_2("location_type", "INTEGER", false, 0));
                _columnsDsWidgets.put("latitude", new g.r.j.b.a_2("latitude", "REAL", false, 0));
                _columnsDsWidgets.put("longitude", new g.r.j.b.a_2("longitude", "REAL", false, 0));
                _columnsDsWidgets.put("address", new g.r.j.b.a_2("address", "TEXT", false, 0));
                _columnsDsWidgets.put("bg_color", new g.r.j.b.a_2("bg_color", "INTEGER", false, 0));
                _columnsDsWidgets.put("text_color", new g.r.j.b.a_2("text_color", "INTEGER", false, 0));
                _columnsDsWidgets.put("use_feels_like", new g.r.j.b.a_2("use_feels_like", "INTEGER", false, 0));
                final HashSet<g.r.j.b.b_2> _foreignKeysDsWidgets = new HashSet<g.r.j.b.b_2>(0);
                // Exactly three single-column, non-unique indices are expected.
                final HashSet<g.r.j.b.d> _indicesDsWidgets = new HashSet<g.r.j.b.d>(3);
                _indicesDsWidgets.add(new g.r.j.b.d("index_latitude", false, Arrays.asList("latitude")));
                _indicesDsWidgets.add(new g.r.j.b.d("index_longitude", false, Arrays.asList("longitude")));
                _indicesDsWidgets.add(new g.r.j.b.d("index_type", false, Arrays.asList("type")));
                final g.r.j.b _infoDsWidgets = new g.r.j.b("ds_widgets", _columnsDsWidgets, _foreignKeysDsWidgets, _indicesDsWidgets);
                final g.r.j.b _existingDsWidgets = g.r.j.b.a(_db, "ds_widgets");
                if (! _infoDsWidgets.equals(_existingDsWidgets)) {
                    throw new IllegalStateException("Migration didn't properly handle ds_widgets(net.bravidex.darksky.database.entity.WidgetEntity).\n"
                            + " Expected:\n" + _infoDsWidgets + "\n"
                            + " Found:\n" + _existingDsWidgets);
                }
            }
        }, "f6dbd77ed7b1d74228caaaaac9011bad", "8a9d960319f86aa5d1551f1468c17c96");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final g.s.a.c.b _sqliteConfig = new g.s.a.c.b(_context, _name, openCallback);
        final g.s.a.c _helper = ((g.s.a.g.c) configuration.a).a(_sqliteConfig);
        return _helper;
    }

    @Override
    public g.r.d c() {
        return new g.r.d(this, "ds_widgets");
    }

    @Override
    public WidgetDaoBase widgetDao() {
        // Lazy creation with a double-checked lock on the volatile field.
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
