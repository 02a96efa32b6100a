/*
 * Collects static helpers used across the app. They cover density and font scaling, a cached
 * typeface lookup, theme colour resolution, time, unit and condition formatting, and forecast
 * validity checks. They also cover forecast fetching through a database cache, widget and
 * notification helpers, purchase signature checks, and fragment, keyboard, status bar and sharing
 * actions. The forecast path runs from fetchForecastItem through getCachedForecast and
 * requestForecast, which wraps WeatherApi and accepts only a 200 text body. Apart from the
 * typeface cache and the executor, the helpers hold no state and can be called in any order.
 */
package app.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.api.WeatherApi;
import app.data.forecast.AnimatableIcon;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherAlert;
import app.data.forecast.WeatherForecast;
import app.filter.ForecastFilter;
import app.filter.ForecastItem;
import app.forecast.model.LocationEntry;
import app.forecast.model.WidgetConfig;
import app.net.FetchResult;
import app.net.ForecastApi;
import app.reveal.RevealParams;
import app.ui.timeline.TextBitmapRenderer;
import app.cache.AppPrefs;
import app.cache.LocationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Pair;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.widgets.NextHourWidget;

/** The app's shared static helpers: sizes, fonts, colours, formats, forecast checks and fetches, screens. */
public final class AppResources {
    /**
     * A cached pool: threads are created on demand and reused, with no upper bound on their
     * number.
     */
    static final Executor executor = Executors.newCachedThreadPool();
    /**
     * Filled lazily by getTypeface with one entry per style code, and kept for the life of the
     * process.
     */
    static final SparseArray<Typeface> typefaces = new SparseArray<>();
    /**
     * Indexed by getConditionIndex: 0 to 3 are cloud levels, followed by light and heavy pairs for
     * rain, snow and sleet.
     */
    static final String[] CONDITIONS = {"clear", "partly_cloudy", "mostly_cloudy", "overcast", "light_rain", "rain", "light_snow", "snow", "light_sleet", "sleet"};
    /**
     * Kept in the same order as CONDITIONS, so one index serves both arrays.
     */
    static final String[] CONDITION_LABELS = {"Clear", "Partly Cloudy", "Mostly Cloudy", "Overcast", "Light Rain", "Rain", "Light Snow", "Snow", "Light Sleet", "Sleet"};
    /**
     * Eight 45-degree sectors, clockwise from north.
     */
    static final String[] BEARINGS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private AppResources() {}

    // Sizes

    public static int dpToPx(Context context, int dp) {
        return scaleByDensity(context.getResources().getDisplayMetrics().density, dp);
    }

    public static int dpToPx(DisplayMetrics metrics, float dp) {
        // Rounds to the nearest pixel; for example, 3 dp at density 2.75 gives 8.25, which becomes
        // 8.
        return Math.round(dp * metrics.density);
    }

    public static int scaleByDensity(float density, int value) {
        return Math.round(value * density);
    }

    /** The height in dp that text of the given sp size takes with the user's font scale. */
    public static int spToDp(DisplayMetrics metrics, int sp) {
        // scaledDensity includes the user's font scale, so dividing by density leaves only that
        // scale. For example, 16 sp at font scale 1.3 gives 20.8, which becomes 21.
        return Math.round(sp * metrics.scaledDensity / metrics.density);
    }

    // Fonts and colours

    /** Style codes: low five bits pick the weight (2 light, 3 regular, 4 bold, 5 medium), 32 the alternate face, 64 condensed. */
    public static Typeface getTypeface(Context context, int style) {
        Typeface typeface = typefaces.get(style);
        if (typeface == null) {
            // style & 31 keeps the weight. Condensed wins over every weight, then medium, then
            // light, and anything else is plain sans-serif.
            int weight = style & 31;
            String family = (style & 64) != 0 ? "sans-serif-condensed" : weight == 5 ? "sans-serif-medium" : weight == 2 ? "sans-serif-light" : "sans-serif";
            // Weight 4 is bold; weight 3 with the 32 flag is also bold. For example, 35 (32 + 3)
            // gives bold sans-serif, while 3 alone gives the normal face.
            boolean bold = weight == 4 || (style & 32) != 0 && weight == 3;
            typeface = Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL);
            // The cache is keyed by the full style code, so the same face can be stored under
            // several codes.
            typefaces.put(style, typeface);
        }
        return typeface;
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /** Resolves a theme colour attribute; a plain colour resource id is read directly. */
    public static int getThemedColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // When attr does not resolve as a theme attribute, it is used directly as a colour
        // resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return getColor(context, attr);
        // A reference resolves through its resource; an inline colour value comes straight from
        // data.
        return value.resourceId != 0 ? getColor(context, value.resourceId) : value.data;
    }

    public static Drawable getThemedDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    public static int withAlpha(int alpha, int color) {
        // Replaces the top byte with alpha; for example, withAlpha(0x80, 0xFF112233) gives
        // 0x80112233.
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    public static void animateBackgroundColor(View view, int fromColor, int toColor, int duration) {
        // ofArgb interpolates each channel separately, so the background passes through true
        // colour blends rather than raw integer steps.
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }

    // Text

    public static String concat(String text, Object value) {
        return text + value;
    }

    public static StringBuilder startWith(String text) {
        return new StringBuilder(text);
    }

    public static String toUpperCase(String text) {
        // Case mapping uses the device locale, and null passes through unchanged.
        return text == null ? null : text.toUpperCase(Locale.getDefault());
    }

    /** The value when it is one of the allowed ones, else the fallback. */
    public static String pickAllowed(String value, String[] allowed, String fallback) {
        // A null value counts as allowed only when the array itself holds null.
        return Arrays.asList(allowed).contains(value) ? value : fallback;
    }

    public static String pickAllowed(String value, String[] allowed) {
        // Falls back to the first allowed value; an empty array throws here.
        return pickAllowed(value, allowed, allowed[0]);
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /** Hidden values stay encoded: these return their input unchanged. */
    public static String decode(String value) {
        return value;
    }

    public static String decodeKey(String value) {
        return value;
    }

    public static String decodeKey(String value, int part) {
        return value;
    }

    // Units and formats

    public static String formatTemperature(double temperature) {
        // Math.round rounds halves up: 72.5 gives 73° and -0.5 gives 0°.
        return Math.round(temperature) + "°";
    }

    public static String formatTime(int hour, int minute) {
        // The shared 24-hour setting is read on every call.
        if (UnitConverter.use24HourClock) return String.format(Locale.US, "%d:%02d", hour, minute);
        // Hours 0 and 12 both show as 12: 0:05 becomes 12:05 AM, and 13:30 becomes 1:30 PM.
        return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute, hour < 12 ? "AM" : "PM");
    }

    /** Hour labels, e.g. "3PM" or "15:00". */
    public static SimpleDateFormat createHourFormat() {
        // Locale.US keeps AM and PM in English whatever the device language. A new formatter is
        // built on each call, in the default time zone.
        return new SimpleDateFormat(UnitConverter.use24HourClock ? "HH:mm" : "ha", Locale.US);
    }

    public static SimpleDateFormat createClockFormat() {
        return new SimpleDateFormat(UnitConverter.use24HourClock ? "HH:mm" : "h:mm a", Locale.US);
    }

    public static SimpleDateFormat createDateTimeFormat() {
        return new SimpleDateFormat(UnitConverter.use24HourClock ? "EEE HH:mm" : "EEE h:mm a", Locale.US);
    }

    public static String formatClockTime(Date date) {
        return createClockFormat().format(date);
    }

    public static String formatClockTime(long timeMillis) {
        return formatClockTime(new Date(timeMillis));
    }

    public static long startOfDay(long timeMillis, TimeZone timeZone) {
        // A null zone falls back to the device zone. The result is local midnight of that day in
        // that zone, as epoch milliseconds.
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int currentHour(String timeZone) {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so an unknown zone reports the GMT
        // hour.
        return Calendar.getInstance(TimeZone.getTimeZone(timeZone)).get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isEvening(String timeZone) {
        // 18:00 up to midnight counts as evening.
        return currentHour(timeZone) >= 18;
    }

    /** A 0..1 fraction as a step from 1 to steps. */
    public static int toStep(double fraction, int steps) {
        // Maps 0..1 onto 1..steps. With 5 steps, 0.5 gives 1 + round(2.0) = 3 and 1.0 gives 5;
        // values outside 0..1 fall outside that range.
        return 1 + (int) Math.round(fraction * (steps - 1));
    }

    public static boolean isBetween(float value, float min, float max) {
        return value >= min && value <= max;
    }

    public static double roundCoordinate(double value) {
        // Rounds to two decimals; for example, 51.5074 gives 51.51.
        return Math.round(value * 100) / 100.0;
    }

    public static String formatBearing(Context context, double degrees) {
        // Negatives are normalised first. For example, -10 becomes 350, 350 / 45 = 7.78 rounds to
        // 8, and % 8 wraps it to N.
        return BEARINGS[(int) Math.round(((degrees % 360) + 360) % 360 / 45) % 8];
    }

    /** A value of the data point in the forecast's units; percentages as 0..100. */
    public static double getMetricValue(DataPoint point, WeatherMetric metric) {
        // Probability, humidity and cloud cover arrive as 0..1 and are scaled by 100. Any metric
        // not listed falls through to temperature.
        switch (metric) {
            case FEELS_LIKE_TEMPERATURE: return point.apparentTemperature;
            case PRECIPITATION_PERCENTAGE: return point.precipProbability * 100;
            case WIND: return point.windSpeed;
            case WIND_GUST: return point.windGust;
            case HUMIDITY: return point.humidity * 100;
            case DEW_POINT: return point.dewPoint;
            case UV_INDEX: return point.uvIndex;
            case CLOUD_COVER: return point.cloudCover * 100;
            case PRECIPITATION_RATE: return "us".equals(point.timezone) ? point.precipIntensity : UnitConverter.mmToCm(point.precipIntensity);
            case PRESSURE: return point.pressure;
            default: return point.temperature;
        }
    }

    public static String formatMetric(DataPoint point, WeatherMetric metric) {
        return formatMetric(getMetricValue(point, metric), metric);
    }

    public static String formatMetric(double value, WeatherMetric metric) {
        if (Double.isNaN(value)) return "-";
        // NaN shows as a dash. Precipitation rate keeps two decimals, and everything else rounds
        // to a whole number.
        return metric == WeatherMetric.PRECIPITATION_RATE ? String.format(Locale.US, "%.2f", value) : String.valueOf(Math.round(value));
    }

    public static boolean hasPrecipitation(double intensity) {
        return intensity > 0;
    }

    /** Snow accumulation as a [low, high] range, or null without snow. */
    public static double[] getSnowTotals(double accumulation, String units) {
        // The negated test also rejects NaN. For example, 2.3 gives [2, 3]; units plays no part in
        // the result.
        if (!(accumulation > 0)) return null;
        double low = Math.floor(accumulation);
        return new double[]{low, low + 1};
    }

    // Conditions and icons

    /** Index into the ten condition colours: clear, partly, mostly cloudy, overcast, light/heavy rain, snow, sleet. */
    public static int getConditionIndex(DataPoint point) {
        String type = point.precipType;
        // Precipitation takes precedence over cloud cover only with a positive intensity and a
        // named type, and 0.1 or more counts as heavy. Any named type other than snow or sleet
        // counts as rain. For example, snow at 0.05 gives 6 and rain at 0.2 gives 5.
        if (point.precipIntensity > 0 && !TextUtils.isEmpty(type)) {
            int heavy = point.precipIntensity >= 0.1 ? 1 : 0;
            return ("snow".equals(type) ? 6 : "sleet".equals(type) ? 8 : 4) + heavy;
        }
        double cover = point.cloudCover;
        // NaN cover fails the >= test and counts as clear. For example, 0.5 gives 1 and 0.95 gives
        // 3.
        return !(cover >= 0.2) ? 0 : cover < 0.6 ? 1 : cover < 0.9 ? 2 : 3;
    }

    public static String getConditionLabel(Context context, int index) {
        // index must be 0..9, as returned by getConditionIndex.
        return CONDITION_LABELS[index];
    }

    /** The drawable "vd_" + icon name + suffix; night icons become day icons when day is set. */
    public static AnimatableIcon getWeatherIcon(DataPoint point, boolean animated, boolean day, String suffix) {
        String icon = point.icon;
        // Hyphens become underscores to match resource names. For example, clear-night with day
        // set becomes vd_clear_day followed by the suffix.
        if (day) icon = icon.replace("-night", "-day");
        return new AnimatableIcon("vd_" + icon.replace('-', '_') + suffix, animated);
    }

    public static AnimatableIcon windIcon(DataPoint point, String suffix) {
        // Wind is capped at 40 and scaled to 0..1, then mapped to steps 1..5. For example, 20
        // gives step 3, and 35 or more gives 5.
        return new AnimatableIcon("vd_wind_" + toStep(Math.min(point.windSpeed, 40) / 40, 5) + suffix, false);
    }

    public static AnimatableIcon cloudCoverIcon(DataPoint point, boolean daytime, String suffix) {
        // Cloud cover 0..1 gives steps 1..5 with a _day or _night variant; for example, 0.5 by day
        // gives vd_cloud_cover_3_day.
        return new AnimatableIcon("vd_cloud_cover_" + toStep(point.cloudCover, 5) + (daytime ? "_day" : "_night") + suffix, false);
    }

    public static AnimatableIcon snowIcon(DataPoint point, String suffix) {
        // The name comes from the point's condition index, the same one used for colours; for
        // example, heavy snow gives vd_snow.
        return new AnimatableIcon("vd_" + CONDITIONS[getConditionIndex(point)] + suffix, false);
    }

    public static AnimatableIcon sleetIcon(String suffix) {
        return new AnimatableIcon("vd_sleet" + suffix, false);
    }

    public static AnimatableIcon rainIcon(DataPoint point, boolean animated, String suffix) {
        // Uses the same 0.1 heavy threshold as getConditionIndex.
        return new AnimatableIcon("vd_" + (point.precipIntensity >= 0.1 ? "rain" : "light_rain") + suffix, animated);
    }

    // Forecast checks

    public static boolean isValid(WeatherForecast forecast) {
        // Needs current conditions plus at least one hourly and one daily point.
        return forecast != null && forecast.currently != null && forecast.hourly.length > 0 && forecast.daily.length > 0;
    }

    public static boolean hasCurrently(WeatherForecast forecast) {
        return forecast != null && forecast.currently != null;
    }

    public static boolean hasDailyData(WeatherForecast forecast, int count) {
        return forecast != null && forecast.daily != null && forecast.daily.length >= count;
    }

    public static boolean hasHourlyData(WeatherForecast forecast, int count) {
        return forecast != null && forecast.hourly != null && forecast.hourly.length >= count;
    }

    /** A full next hour: 61 minutely points. */
    public static boolean hasMinutelyData(WeatherForecast forecast) {
        return forecast != null && forecast.minutely != null && forecast.minutely.length >= 61;
    }

    public static boolean hasNextHourData(WeatherForecast forecast) {
        // Looser than hasMinutelyData on count: any minute points will do, but a summary text is
        // also required.
        return forecast != null && forecast.minutely != null && forecast.minutely.length > 0 && !TextUtils.isEmpty(forecast.minutelySummary);
    }

    public static float[] getMinutelyIntensities(WeatherForecast forecast) {
        // There are always 61 slots; missing or NaN minutes stay 0, and minutes past 61 are
        // ignored.
        float[] values = new float[61];
        for (int i = 0; forecast.minutely != null && i < Math.min(61, forecast.minutely.length); i++) {
            double v = forecast.minutely[i].precipIntensity;
            values[i] = Double.isNaN(v) ? 0 : (float) v;
        }
        return values;
    }

    public static float max(float[] values) {
        // Starts from 0, so an empty or all-negative array gives 0.
        float max = 0;
        for (float v : values) max = Math.max(max, v);
        return max;
    }

    /** "54° and clear." with a "Currently " lead when asked. */
    public static String formatCurrently(WeatherForecast forecast, long temperature, boolean withLead) {
        String summary = forecast.currently == null ? "" : forecast.currently.summary;
        // For example, 54 with summary Clear and the lead gives Currently 54° and clear.
        return (withLead ? "Currently " : "") + formatTemperature(temperature)
                + (TextUtils.isEmpty(summary) ? "" : " and " + summary.toLowerCase(Locale.US)) + ".";
    }

    // Coordinates

    public static boolean hasCoordinates(double latitude, double longitude) {
        // (0, 0) counts as no location. Latitude beyond ±90, longitude beyond ±180, or NaN fails
        // the range checks.
        return (latitude != 0 || longitude != 0) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public static boolean hasCoordinates(Double latitude, Double longitude) {
        // Either value being null gives false before anything is unboxed.
        return latitude != null && longitude != null && hasCoordinates(latitude.doubleValue(), longitude.doubleValue());
    }

    public static boolean isInBounds(double latitude, double longitude) {
        return hasCoordinates(latitude, longitude);
    }

    public static boolean isInBounds(GeoPlace place) {
        return place != null && isInBounds(place.latitude, place.longitude);
    }

    /** Globe positions (radians) more than about 6 km apart. */
    public static boolean isDistant(double x1, double y1, double x2, double y2) {
        return Math.hypot(x1 - x2, y1 - y2) > 0.001;
    }

    public static double lonToTileX(double longitude, int zoom) {
        // Web Mercator tile x runs from 0 at longitude -180 to 2^zoom at +180. For example, at
        // zoom 2, longitude 0 gives 2.0, and the fraction is the position inside a tile.
        return (longitude + 180) / 360 * (1 << zoom);
    }

    public static double latToTileY(double latitude, int zoom) {
        double rad = Math.toRadians(latitude);
        // Web Mercator tile y grows southward; for example, latitude 0 gives half of 2^zoom.
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (1 << zoom);
    }

    // Servers

    public static String getServerUrl() {
        return DarkSkyApp.getDebugSettings().getMapUrl();
    }

    public static String getTileServerUrl() {
        return DarkSkyApp.getDebugSettings().getMapUrl();
    }

    public static String getBaseUrl() {
        return DarkSkyApp.getDebugSettings().getMapMultiUrl();
    }

    /** Place search: the forecast endpoint override in debug mode, else the geocoding service. */
    public static String getSearchUrl() {
        app.cache.DebugSettings s = DarkSkyApp.getDebugSettings();
        // In debug mode an empty override still falls back to the default service.
        return s.debugMode && s.forecastDebugUrl.length() != 0 ? s.forecastDebugUrl : "https://api.geocode.earth";
    }

    /** Static-map tile: {map server}/map/{time}/{style}/{z}/{x}/{y}.{ext}?key=..&token=.. */
    public static String getMapTileUrl(String key, Object time, String style, int zoom, int x, int y, String ext, String token) {
        // key and token are URL-encoded; time, style and ext are inserted as given.
        return getServerUrl() + "/map/" + time + "/" + style + "/" + zoom + "/" + x + "/" + y + "." + ext
                + "?key=" + Uri.encode(key) + "&token=" + Uri.encode(token);
    }

    // Forecasts

    public static String getCacheKey(GeoPlace place) {
        // The current location always uses one key. Other places use coordinates to two decimals,
        // so places within about 0.005 degrees of each other share an entry.
        return GeoPlace.isCurrentLocation(place) ? "current" : String.format(Locale.US, "%.2f,%.2f", place.latitude, place.longitude);
    }

    public static WeatherForecast getCachedForecast(Context context, GeoPlace place) {
        try {
            // Any database or JSON error is caught and treated as no cached forecast.
            LocationEntry row = AppDatabase.getInstance(context).forecastDao().findByKey(LocationEntry.keyOf(place));
            return row == null ? null : new WeatherForecast(row.json);
        } catch (Exception e) {
            return null;
        }
    }

    public static String requestForecast(double latitude, double longitude, long time, String agent) {
        // Latitude and longitude are narrowed to float before the request is built.
        FetchResult response = WeatherApi.fetchForecast((float) latitude, (float) longitude, time, false, DarkSkyApp.requestOptions, agent, decodeKey(decode(ForecastApi.legacyKey)));
        // Only a 200 response with a text body counts. Any other status, a byte body or a failed
        // request gives null.
        return response != null && response.statusCode == 200 && response.body instanceof String ? (String) response.body : null;
    }

    public static WeatherForecast fetchForecast(Context context, double latitude, double longitude, long time, boolean cached, String agent, int locationType) {
        String body = requestForecast(latitude, longitude, time, agent);
        return body == null ? null : new WeatherForecast(body);
    }

    public static WeatherForecast fetchForecast(Context context, double latitude, double longitude, String agent, int locationType) {
        return fetchForecast(context, latitude, longitude, 0, false, agent, locationType);
    }

    public static WeatherForecast fetchForecast(Context context, double latitude, double longitude, String agent, boolean registered) {
        return fetchForecast(context, latitude, longitude, 0, false, agent, 1);
    }

    /**
     * The cached forecast when the filter accepts it, else a fresh one that is then cached. A null
     * or empty place is the current location: the last stored one, cached under its own key.
     */
    public static ForecastItem fetchForecastItem(Context context, GeoPlace place, String agent, ForecastFilter filter) {
        // For an empty place the request uses the last saved coordinates, while the cache row is
        // still looked up and stored by the place itself.
        GeoPlace at = GeoPlace.isEmpty(place) ? new LocationHelper(context).getSavedLocation() : place;
        WeatherForecast forecast = getCachedForecast(context, place);
        // A new request runs when nothing is cached or when the filter rejects the cached copy for
        // the coordinates it is given.
        if (forecast == null || filter.needsReload(forecast, at.latitude, at.longitude)) {
            String body = requestForecast(at.latitude, at.longitude, 0, agent);
            // When the request fails, the cached forecast found above, if any, is still returned.
            if (body != null) {
                try {
                    // A failed database write is ignored, and the freshly parsed forecast is used
                    // anyway.
                    AppDatabase.getInstance(context).forecastDao().upsert(new LocationEntry(LocationEntry.keyOf(place), body, at.latitude, at.longitude, System.currentTimeMillis()));
                } catch (Exception ignore) {
                }
                forecast = new WeatherForecast(body);
            }
        }
        // The item always carries the place's name; it is marked unusable when no forecast was
        // found or the filter rejects it.
        return new ForecastItem(forecast, forecast != null && filter.isUsable(forecast), at.name);
    }

    // Widgets

    public static List<WidgetConfig> loadWidgets(Context context) {
        return WidgetDatabase.getInstance(context).widgetDao().getAll();
    }

    /** The layout of a widget by its tag, -1 for an unknown tag. */
    public static int getWidgetLayout(String widgetTag) {
        // Switching on a null tag throws NullPointerException.
        switch (widgetTag) {
            case "next_hour": return R.layout.widget_next_hour_layout;
            case "day_summary": return R.layout.widget_day_summary_layout;
            case "week": return R.layout.widget_week_layout;
            case "timeline": return R.layout.widget_horizontal_timeline_layout;
            case "clock": return R.layout.widget_clock_layout;
            case "clock_week": return R.layout.widget_clock_week_layout;
            default: return -1;
        }
    }

    public static boolean isComponentOf(Context context, Class<?> widgetClass, ComponentName componentName) {
        return new ComponentName(context, widgetClass).equals(componentName);
    }

    public static boolean needsFrequentUpdates(ComponentName componentName) {
        // Only the class name is compared; the package part of the ComponentName is not checked.
        return NextHourWidget.class.getName().equals(componentName.getClassName());
    }

    /** Next-hour widgets with minute data refresh every 15 minutes, others at the chosen widget interval (ms). */
    public static int getUpdateInterval(WeatherForecast forecast, Class<?> widgetClass) {
        if (widgetClass == NextHourWidget.class && hasNextHourData(forecast)) return 15 * 60000;
        // Both branches are in milliseconds. A next-hour widget with minute data gets 900000;
        // everything else gets the stored preference, 3600000 by default, narrowed to int.
        return (int) AppPrefs.prefs.getLong("WidgetUpdateInterval", 3600000L);
    }

    public static int getUpdateMinutes(WeatherForecast forecast) {
        // For example, 15 with next-hour data, or 60 with the default preference.
        return getUpdateInterval(forecast, NextHourWidget.class) / 60000;
    }

    public static boolean isFresh(WeatherForecast forecast, Class<?> widgetClass) {
        // Fresh means valid and younger than that widget's interval.
        return isValid(forecast) && forecast.getAgeMillis() < getUpdateInterval(forecast, widgetClass);
    }

    public static boolean isFresh(WeatherForecast forecast, ComponentName componentName) {
        try {
            // An unknown class name counts as stale.
            return isFresh(forecast, Class.forName(componentName.getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Notifications

    /** Expanded style: 1 (own layout, the system shows the header) from Android 7, else 2 (layout with header). */
    public static int getNotificationStyle(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 1 : 2;
    }

    /** Titles of the first active alerts, joined, as the lead of the notification text. */
    public static String getAlertLead(Context context, WeatherForecast forecast, int count) {
        List<String> titles = new ArrayList<>();
        for (WeatherAlert alert : forecast.getActiveAlerts()) {
            // Keeps the first count titles in order; a count of zero or less yields an empty
            // string.
            if (titles.size() < count) titles.add(alert.title);
        }
        return String.join(", ", titles);
    }

    public static Pair<String, String> getTitleAndSummary(Context context, WeatherForecast forecast, boolean withTemperature, boolean withSummary) {
        DataPoint now = forecast.currently;
        // With both flags off the title is empty; trim drops the trailing space when only the
        // temperature is shown.
        String title = now == null ? "" : (withTemperature ? formatTemperature(now.temperature) + " " : "") + (withSummary ? now.summary : "");
        return new Pair<>(title.trim(), forecast.minutelySummary);
    }

    public static void fillNotificationViews(Context context, RemoteViews views, WeatherForecast forecast, String text, int style) {
        fillNotificationViews(context, views, forecast, text);
        // The text is set first, then the next-hour graph is rendered into the image view.
        views.setImageViewBitmap(R.id.notification_graph, renderNextHour(context, forecast, style));
    }

    public static void fillNotificationViews(Context context, RemoteViews views, WeatherForecast forecast, String text) {
        views.setTextViewText(R.id.notification_text, text);
    }

    public static void setNotificationLocation(Context context, RemoteViews views, String location) {
        views.setTextViewText(R.id.notification_location, location);
    }

    /** The next-hour picture; style 3 is the taller one. */
    public static Bitmap renderNextHour(Context context, WeatherForecast forecast, int style) {
        // The renderer is built at the screen density with 360 and either 180 or 120 as its
        // dimensions, and draws in white.
        return new TextBitmapRenderer(context.getResources().getDisplayMetrics().density, 360, style == 3 ? 180 : 120).render(context, forecast, Color.WHITE);
    }

    public static Bitmap renderTimeline(Context context, WeatherForecast forecast, int style) {
        return renderNextHour(context, forecast, style);
    }

    /** Google Play purchase signature check (RSA, SHA1). */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            // The key is Base64 of an X.509 public key. Any decode, key or signature error returns
            // false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed text is checked as its UTF-8 bytes, exactly as given.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    // Threads

    public static Executor backgroundExecutor() {
        return executor;
    }

    // Screens

    public static void openUrl(Activity activity, String url) {
        // A null activity or url, or no app able to open the link, leaves the screen unchanged.
        if (activity == null || url == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignore) {
        }
    }

    /** Adds (or replaces) the fragment over the activity's content, on the back stack under its tag. */
    public static void showFragment(Activity activity, Fragment fragment, String tag, boolean replace, boolean allowStateLoss, int animation) {
        // Needs a FragmentActivity for its support fragment manager; any other activity is
        // ignored.
        if (!(activity instanceof FragmentActivity)) return;
        // Dialogs go through their own show call and skip the replace, animation and back stack
        // options.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
            return;
        }
        FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        // Any non-zero animation value selects the same fade pair for enter, exit, pop enter and
        // pop exit.
        if (animation != 0) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        if (replace) transaction.replace(android.R.id.content, fragment, tag);
        else transaction.add(android.R.id.content, fragment, tag);
        // Pressing back removes the fragment again, whether it was added or replaced another.
        transaction.addToBackStack(tag);
        // commitAllowingStateLoss permits a commit after the activity has saved its state, at the
        // cost of that change being lost on restore.
        if (allowStateLoss) transaction.commitAllowingStateLoss();
        else transaction.commit();
    }

    public static void showFragment(Activity activity, Fragment fragment, String tag) {
        showFragment(activity, fragment, tag, false, false, 0);
    }

    static void showFragmentByName(Activity activity, String className, Bundle args) {
        if (activity == null) return;
        // The tag is the simple class name after the last dot; 24 only needs to be non-zero to
        // turn the fades on.
        showFragment(activity, Fragment.instantiate(activity, className, args), className.substring(className.lastIndexOf('.') + 1), false, false, 24);
    }

    public static void showSearch(Activity activity) {
        showFragmentByName(activity, "app.debug.SearchFragment", null);
    }

    public static void showDebugJson(Activity activity, GeoPlace place) {
        Bundle args = new Bundle();
        args.putParcelable("location", place);
        showFragmentByName(activity, "app.debug.DebugJsonFragment", args);
    }

    public static void openNotificationEditor(Activity activity, RevealParams reveal, Parcelable notification) {
        Bundle args = new Bundle();
        args.putParcelable("reveal_settings", reveal);
        args.putParcelable("custom_notification", notification);
        showFragmentByName(activity, "app.debug.CustomNotificationFragment", args);
    }

    public static void showHourDetails(Activity activity, WeatherForecast forecast, int type, int hourIndex) {
        Bundle args = new Bundle();
        args.putParcelable("forecast", forecast);
        args.putInt("type", type);
        args.putInt("hour_index", hourIndex);
        showFragmentByName(activity, "app.debug.CurrentConditionsFragment", args);
    }

    public static void hideKeyboard(Activity activity) {
        // The focused view supplies the window token; with nothing focused there is no keyboard to
        // hide.
        if (activity == null || activity.getCurrentFocus() == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null) activity.getWindow().setStatusBarColor(color);
    }

    public static void setLightStatusBar(Activity activity, boolean light) {
        // Light status bar icons need API 23; older versions are left as they are.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light status bar flag is toggled; all other system UI flags are kept.
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Back to the theme's status bar: its colour, dark icons by day. */
    public static void resetStatusBar(Activity activity) {
        if (activity == null) return;
        setStatusBarColor(activity, getThemedColor(activity, android.R.attr.statusBarColor));
        // Dark icons are used on a day theme and cleared in night mode.
        setLightStatusBar(activity, !activity.getResources().getBoolean(R.bool.is_night_mode));
    }

    public static void scrollToTop(ScrollView view) {
        view.smoothScrollTo(0, 0);
    }

    /** Draws the views one below the other into a PNG and opens the share sheet. */
    public static void shareViews(Activity activity, List<View> views, GeoPlace place) throws Exception {
        // The image is as wide as the widest view and as tall as all heights added together. It is
        // at least 1 by 1, so createBitmap never gets a zero size.
        int width = 0, height = 0;
        for (View v : views) {
            width = Math.max(width, v.getWidth());
            height += v.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View v : views) {
            // Each view draws at the canvas origin, so the translate that follows moves the origin
            // down by its height for the next view.
            v.draw(canvas);
            canvas.translate(0, v.getHeight());
        }
        File dir = new File(activity.getCacheDir(), "share");
        dir.mkdirs();
        // The same file is used every time, so a new share overwrites the previous image.
        File file = new File(dir, "forecast.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // getUriForFile throws unless the file lies under a path that the provider with this
        // authority exposes.
        Uri uri = FileProvider.getUriForFile(activity, "net.bravidex.darksky.fileprovider", file);
        ShareCompat.IntentBuilder.from(activity).setType("image/png").setStream(uri)
                .setSubject(place == null || place.name == null ? "" : place.name).startChooser();
    }

    public static void showShareError(Activity activity) {
        if (activity != null) Toast.makeText(activity, "Unable to share", Toast.LENGTH_SHORT).show();
    }
}
