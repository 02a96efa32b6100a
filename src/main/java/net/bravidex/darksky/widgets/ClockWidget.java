/*
 * Builds a large clock widget showing the current temperature, today's high and low, a condition
 * icon, and a date line that may carry the location. buildWidgetViews sizes the clock and decides
 * whether the location fits, based on width and the user's font scale. It draws the date line as a
 * span with enlarged separators. getAlarmIntent and getActivityPendingIntent find something to
 * open when the time or date is tapped. ClockWeekWidget reuses getAlarmIntent for the same
 * purpose.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.WeatherForecast;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.AlarmClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;

public class ClockWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        // Constant tag that separates this widget kind from the others in the package.
        return "clock";
    }

    /** If there's a built in Show alarms intent, use it. Otherwise, use a few special case packages */
    public static PendingIntent getAlarmIntent(Context context) {
        Intent alarmsIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // Only activities matching the default category are listed. An empty list skips the
        // manufacturer fallback too, and the method returns null.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(alarmsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!AppResources.isEmpty(activities)) {
            for (ResolveInfo act : activities) {
                // The first activity that declares no permission wins. The PendingIntent carries
                // the generic show-alarms action rather than that activity's component, and uses
                // request code 0 with no flags.
                if (TextUtils.isEmpty(act.activityInfo.permission)) {
                    return PendingIntent.getActivity(context, 0, alarmsIntent, 0);
                }
            }
            // This is reached only when every listed activity declares a permission. A null
            // manufacturer, or one with no known clock package, yields null.
            String man = Build.MANUFACTURER;
            if (man == null) return null;
            // Two manufacturers are mapped to their own clock activity by package and class name.
            switch (man.toLowerCase()) {
                case "samsung":
                    return getActivityPendingIntent(context, "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage");
                case "oneplus":
                    return getActivityPendingIntent(context, "com.oneplus.deskclock", "com.oneplus.deskclock.DeskClock");
            }
        }
        return null;
    }

    public static PendingIntent getActivityPendingIntent(Context context, String pkg, String cls) {
        try {
            ComponentName componentName = new ComponentName(pkg, cls);
            PackageManager packageManager = context.getPackageManager();
            // The returned info is discarded because the call serves only as an existence check. A
            // missing component throws NameNotFoundException, and the method returns null instead
            // of an intent that points nowhere.
            packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            // A launcher-style main intent is aimed explicitly at the component that was just
            // confirmed to exist.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);
            return PendingIntent.getActivity(context, 0, intent, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent separateClickIntent, int width, int height, ForecastResult result) {
        WidgetConfig config = result.widget;
        int alpha = config.textColor;

        String packageName = context.getPackageName();
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_clock_layout);
        widgetView.setOnClickPendingIntent(R.id.clock_widget, separateClickIntent);
        applyBackground(widgetView, config);
        widgetView.setTextColor(R.id.time, alpha);
        widgetView.setTextColor(R.id.date_location, alpha);
        widgetView.setTextColor(R.id.current_temp, alpha);
        widgetView.setTextColor(R.id.high_low_temp, alpha);

        applyRefreshButtons(context, widgetView, alpha, result, R.id.refresh_button_overlay);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The ratio is the user's font scale relative to display density, for example 1.0 at
        // default size and 1.3 at a larger setting. It picks the clock size and also divides the
        // allowed location length.
        float ratio = metrics.scaledDensity / metrics.density;
        // Only very large fonts on short widgets, such as ratio 1.6 at 90 dp tall, drop the clock
        // to 42 sp. The same flag also keeps the location out of the date line.
        boolean isBigFont = (ratio > 1.5f && height < 100);

        widgetView.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_SP, isBigFont ? 42 : 48);

        boolean auto = config.usesFeelsLike();
        WeatherForecast forecast = result.forecast;
        widgetView.setTextViewText(R.id.current_temp, AppResources.formatTemperature(forecast.currently.getTemperature(auto)));
        // High and low come from daily[0], so at least one daily point is required.
        widgetView.setTextViewText(R.id.high_low_temp, AppResources.formatTemperature(forecast.daily[0].getTemperatureHigh(auto)) + "/" + AppResources.formatTemperature(forecast.daily[0].getTemperatureLow(auto)));
        applyIcon(context, widgetView, R.id.forecast_icon, config, forecast.currently, false, forecast.isDaytime());

        String tz = forecast.timezone;
        Locale locale = Locale.getDefault();
        SimpleDateFormat headerDateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEE, MMM d"), locale);
        if (!TextUtils.isEmpty(tz)) {
            widgetView.setString(R.id.time, "setTimeZone", tz);
            headerDateFormat.setTimeZone(TimeZone.getTimeZone(tz));
        }
        
        String currentDate = headerDateFormat.format(new Date()).toUpperCase();
        String location = getLocationName(context, config, true);
        boolean addLocation = false;
        // The allowed name length grows with width and is divided by the font ratio. Example: at
        // 310 dp wide the threshold is 11, and at ratio 1.3 that becomes 11 / 1.3 ≈ 8.46, so names
        // of up to 8 characters fit. At 250 dp or narrower no location is shown.
        if (width > 250 && !isBigFont) {
            int threshold;
            if (width < 300) {
                threshold = 6;
            }
            else if (width < 330) {
                threshold = 11;
            }
            else {
                threshold = 15;
            }
            addLocation = location.length() <= threshold / ratio;
        }

        Spannable spannable;
        if (!TextUtils.isEmpty(location) && addLocation) {
            // The text is a leading space, the upper-cased name, " | " and the date. The space at
            // index 0, and the space and bar starting at secondStart, are drawn 1.3 times larger.
            // Example: for "Oslo", secondStart is 5 and secondEnd is 7, which covers " |".
            String s = " " + location.toUpperCase() + " | " + currentDate;
            spannable = new SpannableString(s);
            spannable.setSpan(new RelativeSizeSpan(1.3f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            int secondStart = location.length() + 1;
            int secondEnd = secondStart + 2;
            spannable.setSpan(new RelativeSizeSpan(1.3f), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            String s = " " + currentDate;
            spannable = new SpannableString(s);
            spannable.setSpan(new RelativeSizeSpan(1.3f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        widgetView.setTextViewText(R.id.date_location, spannable);

        // Tapping the time or date opens alarms when an app is found; otherwise those views keep
        // the root click intent.
        PendingIntent alarmIntent = getAlarmIntent(context);
        if (alarmIntent != null) {
            widgetView.setOnClickPendingIntent(R.id.time, alarmIntent);
            widgetView.setOnClickPendingIntent(R.id.date_location, alarmIntent);
        }

        return widgetView;
    }
}
