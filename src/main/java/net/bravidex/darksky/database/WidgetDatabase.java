package net.bravidex.darksky.database;

import app.widget.WidgetSyncTask;
import app.alarm.WidgetDaoBase;

import android.content.Context;

import g.r.e_2;

/**
 * Separate database file for home-screen widget settings, with one shared instance.
 */
public abstract class WidgetDatabase extends e_2 {

    public static volatile WidgetDatabase instance;

    public static final g.r.i.a_2 MIGRATION_1_2 = new g.r.i.a_2(1, 2) {
        @Override
        public void a(g.s.a.b database) {
            ((g.s.a.g.a_2) database).e.execSQL("CREATE INDEX index_latitude ON ds_widgets(latitude)");
            ((g.s.a.g.a_2) database).e.execSQL("CREATE INDEX index_longitude ON ds_widgets(longitude)");
            ((g.s.a.g.a_2) database).e.execSQL("CREATE INDEX index_type ON ds_widgets(type)");
        }
    };

    /**
     * The whole build runs under the class lock, so only one database is ever created; the
     * application context avoids holding an Activity.
     */
    public static synchronized WidgetDatabase getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            e_2.a_2 builder = f.a.a.a.a_2.a(context, WidgetDatabase.class, "Widget.db");
            builder.a(MIGRATION_1_2);
            // WidgetSyncTask is registered as a builder callback.
            builder.a(new WidgetSyncTask(context));
            instance = (WidgetDatabase) builder.a();
        }

        return instance;
    }

    public abstract WidgetDaoBase widgetDao();
}
