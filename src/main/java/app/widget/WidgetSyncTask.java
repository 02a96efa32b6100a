/*
 * A Room callback that, when the database is first created, moves the home-screen widget settings
 * from shared preferences into the ds_widgets table. It maps the old theme preference to
 * background and text colours and replaces the old theme keys with the new look keys. Then, for
 * each placed instance of the seven widget providers, it builds a WidgetConfig from that widget's
 * stored location and collects one row per widget. Finally it records whether any widget lacked a
 * location and inserts all rows in a single transaction.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;

import app.forecast.model.WidgetConfig;
import app.cache.AppPrefs;
import app.data.forecast.GeoPlace;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.widgets.ClockWeekWidget;
import net.bravidex.darksky.widgets.ClockWidget;
import net.bravidex.darksky.widgets.DaySummaryWidget;
import net.bravidex.darksky.widgets.HorizontalTimelineWidget;
import net.bravidex.darksky.widgets.NextHourWidget;
import net.bravidex.darksky.widgets.SmallConditionWidget;
import net.bravidex.darksky.widgets.WeekWidget;

public final class WidgetSyncTask extends RoomDatabase.Callback {
    /**
     * Kept for preference access and AppWidgetManager, because onCreate receives only the
     * database.
     */
    public final Context appContext;

    public WidgetSyncTask(Context context) {
        super();
        appContext = context;
    }

    @Override
    public void onCreate(SupportSQLiteDatabase database) {
        Context context = appContext;
        // Called before any read of AppPrefs.prefs below.
        AppPrefs.initPrefs(context);
        boolean useFeelsLike = AppPrefs.prefs.getBoolean("WidgetFeelsLike", false);
        String theme = AppPrefs.prefs.getString("WidgetTheme", "White on Dark");
        int backgroundColor, textColor;
        // Matching ignores case, so "white on dark" selects this branch. 0x80000000 is ARGB black
        // at half opacity.
        if (theme.compareToIgnoreCase("White on Dark") == 0) {
            backgroundColor = 0x80000000;
            textColor = Color.WHITE;
        } else if (theme.compareToIgnoreCase("Black on Light") == 0) {
            backgroundColor = 0x80ffffff;
            textColor = Color.BLACK;
        } else if (theme.compareToIgnoreCase("Black Transparent") == 0) {
            backgroundColor = Color.TRANSPARENT;
            textColor = Color.BLACK;
        } else if (theme.compareToIgnoreCase("White Transparent") == 0) {
            backgroundColor = Color.TRANSPARENT;
            textColor = Color.WHITE;
        } else {
            // Integer.MIN_VALUE equals 0x80000000, so an unrecognised theme gets the same colours
            // as White on Dark.
            backgroundColor = Integer.MIN_VALUE;
            textColor = Color.WHITE;
        }
        // clear old data first
        AppPrefs.remove("WidgetTheme");
        AppPrefs.remove("WidgetFeelsLike");
        AppPrefs.putInt("WidgetLookIcon", 0);
        AppPrefs.putInt("WidgetLookTextColor", textColor);
        AppPrefs.putInt("WidgetLookBgColor", backgroundColor);

        // The seven widget providers whose placed instances are migrated.
        Class<?>[] widgets = {
                NextHourWidget.class,
                DaySummaryWidget.class,
                HorizontalTimelineWidget.class,
                ClockWidget.class,
                WeekWidget.class,
                ClockWeekWidget.class,
                SmallConditionWidget.class,
        };
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<ContentValues> configs = new ArrayList<>();
        boolean requireLocation = false;

        // move each widget's stored location into a row of the widgets table
        for (Class<?> cls : widgets) {
            ComponentName cn = new ComponentName(context, cls);
            // Returns the ids of the placed instances of this provider, or an empty array when
            // none is placed.
            int[] ids = manager.getAppWidgetIds(cn);
            for (int id : ids) {
                String lastLocationString = AppPrefs.prefs.getString("widget-" + id, null);
                // A missing or empty stored string gives a null location.
                GeoPlace lastLocation = TextUtils.isEmpty(lastLocationString) ? null : new GeoPlace(lastLocationString);
                // One widget without a location is enough to set the flag for all of them.
                if (GeoPlace.isEmpty(lastLocation)) requireLocation = true;
                AppPrefs.remove("widget-" + id);
                WidgetConfig config = new WidgetConfig(
                        context, cn, id, -1, 0, lastLocation,
                        backgroundColor, textColor, useFeelsLike
                );
                ContentValues values = new ContentValues();
                // These keys must match the ds_widgets columns.
                values.put("widget_id", config.widgetId);
                values.put("type", config.widgetType);
                values.put("subtype", config.subtype);
                values.put("icon_type", config.iconType);
                values.put("location_type", config.locationType);
                values.put("latitude", config.latitude);
                values.put("longitude", config.longitude);
                values.put("address", config.locationName);
                values.put("bg_color", config.bgColor);
                values.put("text_color", config.textColor);
                values.put("use_feels_like", config.useFeelsLike);
                configs.add(values);
            }
        }
        // Stored even when no widget exists, in which case the flag is false.
        AppPrefs.setWidgetsRequireLocation(requireLocation);
        database.beginTransaction();
        try {
            for (ContentValues item : configs) {
                // With CONFLICT_ROLLBACK, a row that breaks a table constraint rolls back the
                // whole transaction, so none of the rows in this batch are kept.
                database.insert("ds_widgets", SQLiteDatabase.CONFLICT_ROLLBACK, item);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
