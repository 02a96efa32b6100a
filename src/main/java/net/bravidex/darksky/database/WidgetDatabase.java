/*
 * Keeps one Room database per process in Widget.db, holding the widget table at schema version 2;
 * getInstance builds it once with the index migration and a WidgetSyncTask callback registered.
 */
package net.bravidex.darksky.database;

import app.widget.WidgetSyncTask;
import app.alarm.WidgetDaoBase;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class WidgetDatabase extends RoomDatabase {

    public static volatile WidgetDatabase instance;

    /**
     * Adds the three lookup indexes to version 1 files; their names must match the ones the schema
     * check expects.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE INDEX index_latitude ON ds_widgets(latitude)");
            database.execSQL("CREATE INDEX index_longitude ON ds_widgets(longitude)");
            database.execSQL("CREATE INDEX index_type ON ds_widgets(type)");
        }
    };

    public static synchronized WidgetDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context replaces the argument before building, so the database does
            // not keep the caller's context alive.
            context = context.getApplicationContext();
            RoomDatabase.Builder<WidgetDatabase> builder = Room.databaseBuilder(context, WidgetDatabase.class, "Widget.db");
            builder.addMigrations(MIGRATION_1_2);
            builder.addCallback(new WidgetSyncTask(context));
            instance = (WidgetDatabase) builder.build();
        }

        return instance;
    }

    public abstract WidgetDaoBase widgetDao();
}
