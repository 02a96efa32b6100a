/*
 * Builds the remote view for a multi-day forecast widget. The top part is a header with the
 * location name, last update time, current-location icon and refresh button. Below it are up to
 * eight day columns, each showing weekday, icon, high/low temperature and precipitation chance.
 * The widget height picks a text size, and the width, divided by a column width derived from that
 * text size, picks how many days fit. Columns past that count or past the forecast's daily data
 * are hidden, but every column still has its text sizes set.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.WeatherForecast;

import android.app.PendingIntent;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;

public class WeekWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        return "week";
    }

    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent refreshIntent,
                                          int width, int height, ForecastResult weatherInfo) {
        WidgetConfig widgetPreferences = weatherInfo.widget;

        int textColor = widgetPreferences.textColor;

        final RemoteViews result = new RemoteViews(context.getPackageName(),
                R.layout.widget_week_layout);

        result.setOnClickPendingIntent(R.id.weekwidget, refreshIntent);

        // The height thresholds pick the font: 85 or more gives 12, 78 to 84 gives 11, and
        // anything lower gives 10.
        int textSizeDp = height >= 85 ? 12 : height >= 78 ? 11 : 10;
        int numDays;

        // Below 80 wide the column width is never computed and a single day is shown.
        if (width < 80) { // no space at all
            numDays = 1;
        } else {
            // textSizeDp / 2 is integer division, so 12 becomes 6 while both 11 and 10 become 5.
            // The column width is nine times the pixel size of that half value.
            double minColumnWidthPixels =
                    AppResources.dpToPx(context.getResources().getDisplayMetrics(), (float) (textSizeDp / 2)) * 9;
            // The count is rounded, then clamped to 1 through 8. For example, if dpToPx returns 12
            // for 6, a column is 108, and a width of 300 gives round(2.78) = 3 days.
            numDays = Math.max((int)Math.round(width / minColumnWidthPixels), 1);
            numDays = Math.min(8, numDays);
        }

        applyBackground(result, widgetPreferences);

        result.setInt(R.id.widget_horizontal_bar, "setBackgroundColor", getRefreshAlpha(textColor));

        result.setTextColor(R.id.widget_address, textColor);
        result.setTextColor(R.id.last_updated_time, getTextAlpha(textColor));
        // The update time is shown only when more than two days fit, since narrower widgets have
        // little room in the header.
        result.setViewVisibility(R.id.last_updated_time, numDays > 2 ? View.VISIBLE : View.GONE);

        result.setInt(R.id.widget_current_location_icon, "setColorFilter", textColor);

        WeatherForecast forecast = weatherInfo.forecast;

        // most recent update time
        final String updateTime = AppResources.formatClockTime(forecast.currently.getDate());

        result.setTextViewText(R.id.widget_address, getLocationName(context, widgetPreferences, false));
        result.setTextViewText(R.id.last_updated_time, updateTime);
        // The location icon appears only when the cached result follows the device's current
        // location.
        result.setViewVisibility(R.id.widget_current_location_icon, weatherInfo.followsCurrentLocation() ? View.VISIBLE : View.GONE);

        // set refresh intent on refresh button
        applyRefreshButtons(context, result, textColor, weatherInfo, R.id.refresh_button_overlay);

        // set individual week widget contents
        final int weekGroups[] = {
                R.id.day1group,
                R.id.day2group,
                R.id.day3group,
                R.id.day4group,
                R.id.day5group,
                R.id.day6group,
                R.id.day7group,
                R.id.day8group
        };

        final int weekImages[] = {
                R.id.day1,
                R.id.day2,
                R.id.day3,
                R.id.day4,
                R.id.day5,
                R.id.day6,
                R.id.day7,
                R.id.day8
        };

        final int weekTexts[] = {
                R.id.dayLabel1,
                R.id.dayLabel2,
                R.id.dayLabel3,
                R.id.dayLabel4,
                R.id.dayLabel5,
                R.id.dayLabel6,
                R.id.dayLabel7,
                R.id.dayLabel8
        };

        final int dayOfWeekTexts[] = {
                R.id.dayText1,
                R.id.dayText2,
                R.id.dayText3,
                R.id.dayText4,
                R.id.dayText5,
                R.id.dayText6,
                R.id.dayText7,
                R.id.dayText8
        };

        final int precipTexts[] = {
                R.id.precipLabel1,
                R.id.precipLabel2,
                R.id.precipLabel3,
                R.id.precipLabel4,
                R.id.precipLabel5,
                R.id.precipLabel6,
                R.id.precipLabel7,
                R.id.precipLabel8
        };

        // "EE" in the US locale gives a short English weekday such as "Mon", which the loop then
        // upper-cases to "MON".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.US);
        String timezone = forecast.timezone;
        // If the forecast has no timezone, the formatter keeps its default zone, so weekday labels
        // near midnight could then differ from the forecast location's day.
        if (timezone != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        }

        // The loop always walks all eight slots so that slots from a previous, wider update are
        // hidden again.
        for (int i = 0; i < 8; ++i) {
            // A slot is shown only if it is both within the fitted count and backed by a daily
            // entry, so a short daily array never indexes out of bounds.
            if (i >= numDays || i >= forecast.daily.length) {
                result.setViewVisibility(weekGroups[i], View.GONE);
            } else {
                result.setTextColor(dayOfWeekTexts[i], textColor);
                result.setTextColor(weekTexts[i], textColor);
                result.setTextColor(precipTexts[i], textColor);
                result.setInt(weekImages[i], "setColorFilter", textColor);

                applyIcon(context, result, weekImages[i], widgetPreferences, forecast.daily[i], true, true);

                result.setTextViewText(dayOfWeekTexts[i],
                        dateFormat.format(forecast.daily[i].getDate()).toUpperCase(Locale.US));
                // When the widget uses feels-like, both the high and the low switch to the
                // apparent temperatures.
                boolean useApparent = widgetPreferences.usesFeelsLike();
                result.setTextViewText(weekTexts[i],
                        AppResources.formatTemperature(useApparent ? forecast.daily[i].apparentTemperatureHigh : forecast.daily[i].temperatureHigh) + "/" +
                        AppResources.formatTemperature(useApparent ? forecast.daily[i].apparentTemperatureLow : forecast.daily[i].temperatureLow));
                // Probability is a fraction scaled to a rounded percent; for example 0.456 becomes
                // "46%".
                result.setTextViewText(precipTexts[i], (int) Math.round(forecast.daily[i].precipProbability * 100.0) + "%");

                result.setViewVisibility(weekGroups[i], View.VISIBLE);
            }

            // Sizes are set even on hidden slots, so they are already right if a later update
            // shows them. The precipitation label runs one sp smaller than the other two.
            result.setTextViewTextSize(dayOfWeekTexts[i], TypedValue.COMPLEX_UNIT_SP, textSizeDp);
            result.setTextViewTextSize(weekTexts[i], TypedValue.COMPLEX_UNIT_SP, textSizeDp);
            result.setTextViewTextSize(precipTexts[i], TypedValue.COMPLEX_UNIT_SP, textSizeDp - 1);
        }

        return result;
    }
}
