/*
 * Builds the process-wide Room database in CustomNotification.db, holding notification rules and
 * cached forecasts at schema version 3. getInstance creates it once through buildDatabase, which
 * registers two migrations and a creation callback. On a brand new file, that callback parses
 * legacy rule strings from shared preferences on a background executor and adds two example rules.
 * It then inserts all of them through the DAO in one transaction and posts the list on the
 * EventBus.
 */
package net.bravidex.darksky.database;

import app.util.UnitConverter;
import app.cache.AppPrefs;
import app.cache.NotificationRule;
import app.data.PointListHolder;
import app.alarm.AlarmScheduleStore;
import app.alarm.NotificationQueryDao;
import app.forecast.model.AlertSettings;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import app.util.AppResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.bravidex.darksky.R;

public abstract class AppDatabase extends RoomDatabase {

    public static volatile AppDatabase instance;

    /**
     * Adds the parent-notification index to version 1 files; its name must match the one the
     * schema check expects, or opening a migrated file throws.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE INDEX index_cnt_parent_notification ON custom_notification_trigger(parent_notification)");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds the forecast cache for version 2 files. The column order differs from a fresh
            // install, which the schema check ignores because it compares columns by name.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `forecast` (`_id` TEXT PRIMARY KEY NOT NULL, `json` TEXT, ")
                    .append("`last_updated` INTEGER, ")
                    .append("`latitude` REAL, ")
                    .append("`longitude` REAL)");
            database.execSQL(sql.toString());
        }
    };

    /**
     * Synchronized so concurrent first callers build only one instance; passing the application
     * context keeps the database from holding an Activity.
     */
    public synchronized static AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = buildDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static AppDatabase buildDatabase(final Context context) {
        RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context, AppDatabase.class, "CustomNotification.db");
        builder.addMigrations(MIGRATION_1_2);
        builder.addMigrations(MIGRATION_2_3);

        RoomDatabase.Callback callback = new RoomDatabase.Callback() {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // This callback runs only when the file is first created; the seeding itself
                // happens later on a background executor.
                AppResources.backgroundExecutor().execute(() -> {
                    final List<NotificationRule> rules = new ArrayList<>();

                    AppPrefs.initPrefs(context);
                    Set<String> storedLines = AppPrefs.prefs.getStringSet("CustomNotifications", null);
                    final String[] notificationLines;
                    // A missing or empty legacy set yields an empty array, so only the two example
                    // rules get inserted.
                    if (AppResources.isEmpty(storedLines)) {
                        notificationLines = new String[0];
                    } else {
                        notificationLines = new String[storedLines.size()];
                        Iterator<String> iterator = storedLines.iterator();
                        int index = 0;
                        while (iterator.hasNext()) {
                            notificationLines[index] = iterator.next();
                            index++;
                        }
                    }
                    for (String notificationLine : notificationLines) {
                        // Lines read hour:metric:timeOfDay:condition:threshold with an optional
                        // sixth units field; fewer than five fields or a non-numeric number throws
                        // and stops the seeding task.
                        final String[] parts = notificationLine.split(":");

                        String units;
                        // Without a units field the threshold is treated as already in the current
                        // system, so the conversion gets the same source and target.
                        if (parts.length > 5) {
                            units = AppResources.pickAllowed(parts[5], UnitConverter.UNIT_SYSTEMS, UnitConverter.currentSystem);
                        } else {
                            units = UnitConverter.currentSystem;
                        }
                        double threshold = Double.parseDouble(parts[4]);
                        int hour = Integer.parseInt(parts[0]);
                        String metric = AppResources.pickAllowed(parts[1], app.forecast.model.NotificationRule.METRICS);
                        double metricThreshold = app.forecast.model.NotificationRule.convertUnits(metric, threshold, units, UnitConverter.currentSystem);
                        String timeOfDay = AppResources.pickAllowed(parts[2], app.forecast.model.NotificationRule.TIMES_OF_DAY);
                        String condition = AppResources.pickAllowed(parts[3], app.forecast.model.NotificationRule.COMPARISONS);

                        // The hour field packs HHMM: 830 gives 830 / 100 = 8 and 830 % 100 = 30,
                        // so 8:30.
                        rules.add(new NotificationRule(new AlertSettings(null, "", hour / 100, hour % 100, 1),
                                new app.forecast.model.NotificationRule(null, null,
                                        metric, timeOfDay, condition, metricThreshold, UnitConverter.currentSystem)));
                    }

                    // The legacy keys are removed after parsing so the strings are not read again.
                    AppPrefs.remove("CustomNotifications");
                    AppPrefs.remove("CustomNotificationTime");

                    // Two example rules at 8:30: rain chance above 0.2 and UV index above 5.0.
                    String umbrellaTitle = context.getString(R.string.example_umbrella_notification_title) + " \u2614";
                    rules.add(new NotificationRule(new AlertSettings(null, umbrellaTitle, 8, 30, 0),
                            new app.forecast.model.NotificationRule(null, null,
                                    "precipProbability", "day", "above", 0.2, UnitConverter.currentSystem)));

                    String sunscreenTitle = context.getString(R.string.example_sunscreen_notification_title);
                    rules.add(new NotificationRule(new AlertSettings(null, sunscreenTitle, 8, 30, 0),
                            new app.forecast.model.NotificationRule(null, null,
                                    "uvIndex", "day", "above", 5.0, UnitConverter.currentSystem)));

                    AppDatabase database = getInstance(context);
                    // One transaction stores either every rule or none.
                    database.runInTransaction((Runnable) () -> {
                       for (NotificationRule rule : rules) {
                           database.customNotificationDao().insertAlarm(context, rule);
                       }
                    });

                    EventBus.getDefault().post(new PointListHolder(rules));
                });
            }
        };

        builder.addCallback(callback);

        return (AppDatabase) builder.build();
    }

    public abstract AlarmScheduleStore customNotificationDao();
    public abstract NotificationQueryDao forecastDao();
}
