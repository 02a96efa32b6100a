/*
 * Builds the home-screen view for a clock widget with current conditions and, when there is room,
 * a four-day outlook. buildWidgetViews tints every text, the divider and the refresh buttons with
 * the widget's text color. It sets the current temperature and icon, and shows a four-slot day
 * strip only above a height threshold. It then writes a date header that may be prefixed with the
 * location name. The clock, the header and the weekday labels follow the forecast's timezone when
 * one is given. Taps on the time or date open an alarm app found through
 * ClockWidget.getAlarmIntent.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;

public class ClockWeekWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        // Constant tag that separates this widget kind from the others in the package, each of
        // which returns its own string.
        return "clock_week";
    }
    
    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent separateClickIntent, int width, int height, ForecastResult result) {
        WidgetConfig config = result.widget;
        // The value in config.textColor is used as the color for every text, divider and icon tint
        // in this widget.
        int alpha = config.textColor;

        String packageName = context.getPackageName();
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_clock_week_layout);
        // The root view fires the caller's intent; the time and date views get the alarm intent at
        // the end, and it takes over for those views only if one is found.
        widgetView.setOnClickPendingIntent(R.id.clock_week_overview_widget, separateClickIntent);
        applyBackground(widgetView, config);
        widgetView.setTextColor(R.id.time, alpha);
        widgetView.setTextColor(R.id.date_location, alpha);
        widgetView.setTextColor(R.id.current_temp, alpha);
        widgetView.setInt(R.id.vertical_divider, "setBackgroundColor", alpha);
        applyRefreshButtons(context, widgetView, alpha, result, R.id.refresh_button_overlay);

        boolean auto = config.usesFeelsLike();
        WeatherForecast forecast = result.forecast;
        Locale locale = Locale.getDefault();
        TimeZone timezone;
        // The header pattern is picked for the device locale from a weekday, month and day
        // skeleton, so field order follows local convention. The weekday labels use Locale.US, so
        // they stay English whatever the device language.
        SimpleDateFormat headerDateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEE, MMM d"), locale);
        SimpleDateFormat dayFormatShort = new SimpleDateFormat("EE", Locale.US);

        String timezoneName = forecast.timezone;
        // A null or empty timezone leaves the time view and both formatters on the device zone.
        // Otherwise the clock, header date and day labels all show the forecast location's local
        // time.
        if (!TextUtils.isEmpty(timezoneName)) {
            widgetView.setString(R.id.time, "setTimeZone", timezoneName);
            timezone = TimeZone.getTimeZone(timezoneName);
            headerDateFormat.setTimeZone(timezone);
            dayFormatShort.setTimeZone(timezone);
        }

        widgetView.setTextViewText(R.id.current_temp, AppResources.formatTemperature(forecast.currently.getTemperature(auto)));
        applyIcon(context, widgetView, R.id.forecast_icon, config, forecast.currently, false, forecast.isDaytime());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Font zoom is taken as any gap between scaled and plain density. The threshold is then
        // 150 sp converted, instead of 150 dp, so the day strip appears only when its larger text
        // fits.
        boolean zooming = metrics.scaledDensity != metrics.density;
        int minHeight = zooming ? AppResources.spToDp(metrics, 150) : 150;
        // Example without zoom: a widget 150 dp tall hides the day strip, while one 151 dp tall
        // shows it.
        boolean showDays = height > minHeight;

        if (showDays) {
            widgetView.setViewVisibility(R.id.clock_week_container, View.VISIBLE);
            widgetView.setViewVisibility(R.id.clock_week_middle_margin, View.VISIBLE);

            int[] dayGroup = {R.id.day1group, R.id.day2group, R.id.day3group, R.id.day4group};
            int[] dayIcon = {R.id.day1, R.id.day2, R.id.day3, R.id.day4};
            int[] dayLabel = {R.id.dayLabel1, R.id.dayLabel2, R.id.dayLabel3, R.id.dayLabel4};
            int[] dayText = {R.id.dayText1, R.id.dayText2, R.id.dayText3, R.id.dayText4};
            int[] precipLabel = {R.id.precipLabel1, R.id.precipLabel2, R.id.precipLabel3, R.id.precipLabel4};

            // The loop fills the four slots from forecast.daily[0] through daily[3], so the
            // forecast must hold at least four daily points.
            for (int i = 0, len = dayGroup.length; i < len; i++) {
                DataPoint dataPoint = forecast.daily[i];
                widgetView.setTextColor(dayText[i], alpha);
                widgetView.setTextColor(dayLabel[i], alpha);
                widgetView.setTextColor(precipLabel[i], alpha);

                applyIcon(context, widgetView, dayIcon[i], config, dataPoint, true, true);
                widgetView.setTextViewText(dayText[i], dayFormatShort.format(dataPoint.getDate()).toUpperCase());

                widgetView.setTextViewText(dayLabel[i], new StringBuilder()
                    .append(AppResources.formatTemperature(auto ? dataPoint.apparentTemperatureHigh : dataPoint.temperatureHigh))
                    .append("/")
                    .append(AppResources.formatTemperature(auto ? dataPoint.apparentTemperatureLow : dataPoint.temperatureLow))
                    .toString());

                // Probability from 0.0 to 1.0 is rounded to a whole percent. Example: 0.375 times
                // 100 is 37.5, which rounds to 38 and shows as 38%.
                widgetView.setTextViewText(precipLabel[i], (int) Math.round(dataPoint.precipProbability * 100.0) + "%");
            }
        } else {
            widgetView.setViewVisibility(R.id.clock_week_container, View.GONE);
            widgetView.setViewVisibility(R.id.clock_week_middle_margin, View.GONE);
        }

        String location = getLocationName(context, config, true);
        String currentDate = headerDateFormat.format(new Date()).toUpperCase();
        int finalTextSize = 12;

        // The location is prefixed only if it is non-empty and short enough. It may have at most
        // 15 characters while the day strip shows, at most 20 below 300 dp width, and never more
        // than 25. Example: an 18-character name is dropped when days show, but kept at 280 dp
        // wide when they are hidden.
        if (!TextUtils.isEmpty(location) &&
            (location.length() <= 15 || !showDays) &&
            (location.length() <= 20 || width >= 300) &&
            (location.length() <= 25)) {
            currentDate = location.toUpperCase() + " - " + currentDate;

            int len = location.length();
            // Below 270 dp width, names of 8 or more characters shrink the header. Names of 8 or 9
            // characters get 11 sp, names of 10 or more get 10 sp, and shorter names keep 12 sp.
            if (width < 270 && len >= 8) {
                finalTextSize = 10;
                if (len < 10) {
                    finalTextSize = 11;
                }
            }
        }

        widgetView.setTextViewText(R.id.date_location, currentDate);
        widgetView.setTextViewTextSize(R.id.date_location, TypedValue.COMPLEX_UNIT_SP, finalTextSize);

        // When no alarm app resolves, the time and date keep the root click intent set above.
        PendingIntent alarmIntent = ClockWidget.getAlarmIntent(context);
        if (alarmIntent != null) {
            widgetView.setOnClickPendingIntent(R.id.time, alarmIntent);
            widgetView.setOnClickPendingIntent(R.id.date_location, alarmIntent);
        }

        return widgetView;
    }
}
