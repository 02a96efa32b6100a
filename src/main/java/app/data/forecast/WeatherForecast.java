/*
 * Parses a whole forecast JSON document into current conditions, minutely, hourly and daily
 * DataPoint arrays and an alert list, and passes the result between components as a Parcelable.
 * Both JSON constructors call reset before parseForecast, so the arrays start empty and stay
 * non-null even when parsing stops partway. getValues, getTemperatureAt and isDaytime read the
 * parsed data afterwards; the last two need currently, and isDaytime also needs daily.
 */
package app.data.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherForecast implements Parcelable {
    public double latitude, longitude, offset;
    public String timezone;

    public String dailySummary, hourlySummary, minutelySummary, minutelyIcon;
    public DataPoint currently;

    /**
     * Empty rather than null after reset or parsing; reset shares one empty DataPoint array among
     * all three.
     */
    public DataPoint[] daily, hourly, minutely;
    public WeatherAlert[] alerts;
    public String units;
    public boolean darkSkyUnavailable;
    /**
     * Set only from the flags object; writeToParcel does not include it, so an instance rebuilt
     * from a Parcel has it null.
     */
    public String darkSkyUnavailableMessage;

    public WeatherForecast(JSONObject o) {
        reset();
        parseForecast(o);
    }

    /**
     * Malformed JSON is swallowed and the reset defaults remain, so callers get an empty forecast
     * rather than an exception.
     */
    public WeatherForecast(String data) {
        reset();
        try {
            parseForecast(new JSONObject(data));
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns an empty array when the parent is null or has no data array, and also when any
     * element is not an object, since the exception discards the partly filled array. Each point
     * receives the units string as its first constructor argument, so flags must be parsed before
     * this runs.
     */
    public final DataPoint[] parseDataPoints(JSONObject parent) {
        if (parent != null)

            try {
                JSONArray data = parent.optJSONArray("data");

                if (data != null) {
                    DataPoint[] out = new DataPoint[data.length()];
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.getJSONObject(i);
                        DataPoint p = new DataPoint(units, o);
                        out[i] = p;
                    }
                    return out;
                }
            } catch (Exception ignore) {
            }
        return new DataPoint[0];
    }

    /**
     * The whole parse sits in one try, so an exception stops it at that point and keeps the fields
     * already assigned; later blocks such as alerts are then skipped.
     */
    public final void parseForecast(JSONObject o) {
        try {
            latitude = o.optDouble("latitude");
            longitude = o.optDouble("longitude");
            offset = o.optDouble("offset");

            timezone = o.optString("timezone");

            if (o.has("flags")) {
                JSONObject flags = o.getJSONObject("flags");
                darkSkyUnavailable = flags.has("darksky-unavailable");
                if (darkSkyUnavailable) {
                    darkSkyUnavailableMessage = flags.getString("darksky-unavailable");
                }
                units = flags.optString("units");
            }

            if (o.has("currently")) {
                JSONObject j = o.getJSONObject("currently");
                currently = new DataPoint(units, j);
            }
            if (o.has("minutely")) {
                JSONObject j = o.getJSONObject("minutely");

                minutely = parseDataPoints(j);

                minutelySummary = j.optString("summary");
                minutelyIcon = j.optString("icon");
            }
            if (o.has("hourly")) {
                JSONObject j = o.getJSONObject("hourly");
                hourly = parseDataPoints(j);
                hourlySummary = j.optString("summary");
            }
            if (o.has("daily")) {
                JSONObject j = o.getJSONObject("daily");
                daily = parseDataPoints(j);
                dailySummary = j.optString("summary");
            }
            if (o.has("alerts")) {
                JSONArray wa = o.optJSONArray("alerts");
                // A null or empty alerts array leaves alerts untouched, and the check below then
                // supplies an empty array.
                int n = wa == null ? 0 : wa.length();
                if (n > 0) {
                    alerts = new WeatherAlert[n];

                    for (int i = 0; i < n; i++) {
                        JSONObject w = wa.getJSONObject(i);
                        alerts[i] = new WeatherAlert(w);
                    }
                }
            }
            if (alerts == null) {
                alerts = new WeatherAlert[0];
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Copies every alert except those titled Red Flag Warning, keeping their original order.
     */
    public ArrayList<WeatherAlert> getActiveAlerts() {
        ArrayList<WeatherAlert> result = new ArrayList<>();

        for (WeatherAlert alert : alerts) {
            if (alert.isNotRedFlagWarning()) {
                result.add(alert);
            }
        }
        return result;
    }

    /**
     * Clears the arrays, coordinates and summaries; currently, units and the unavailability fields
     * keep their previous values.
     */
    public final void reset() {
        hourly = daily = minutely = new DataPoint[0];
        alerts = new WeatherAlert[0];
        latitude = longitude = offset = 0;
        minutelySummary = hourlySummary = dailySummary = timezone = minutelyIcon = null;
    }

    public long getAgeMillis() {
        // With no current point the subtraction uses 0, so the age equals the current epoch time
        // and reads as very old.
        return System.currentTimeMillis() - (currently == null ? 0L : currently.time);
    }

    public String toString() {
        return String.format("%s, %s", latitude, longitude);
    }

    /**
     * Field order here must match writeToParcel exactly: currently, the four typed arrays, three
     * doubles, six strings, then the flag as an int.
     */
    public WeatherForecast(Parcel in) {
        currently = in.readParcelable(DataPoint.class.getClassLoader());
        daily = in.createTypedArray(DataPoint.CREATOR);
        hourly = in.createTypedArray(DataPoint.CREATOR);
        minutely = in.createTypedArray(DataPoint.CREATOR);
        alerts = in.createTypedArray(WeatherAlert.CREATOR);
        latitude = in.readDouble();
        longitude = in.readDouble();
        offset = in.readDouble();
        timezone = in.readString();
        dailySummary = in.readString();
        hourlySummary = in.readString();
        minutelySummary = in.readString();
        minutelyIcon = in.readString();
        units = in.readString();
        darkSkyUnavailable = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(currently, i);
        parcel.writeTypedArray(daily, i);
        parcel.writeTypedArray(hourly, i);
        parcel.writeTypedArray(minutely, i);
        parcel.writeTypedArray(alerts, i);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(offset);
        parcel.writeString(timezone);
        parcel.writeString(dailySummary);
        parcel.writeString(hourlySummary);
        parcel.writeString(minutelySummary);
        parcel.writeString(minutelyIcon);
        parcel.writeString(units);
        parcel.writeInt(darkSkyUnavailable ? 1 : 0);
    }

    public static final Creator<WeatherForecast> CREATOR = new Creator<WeatherForecast>() {
        @Override
        public WeatherForecast createFromParcel(Parcel in) {
            return new WeatherForecast(in);
        }

        @Override
        public WeatherForecast[] newArray(int size) {
            return new WeatherForecast[size];
        }
    };

    /**
     * Fills windowSize values of one attribute: slot 0 from currently or hourly[start], slot x
     * from hourly[start + x]; e.g. start 2, windowSize 4 and useCurrent true give currently,
     * hourly[3], hourly[4], hourly[5]. Running past the end of hourly stops filling and leaves the
     * rest at 0, and a windowSize of 0 returns an empty array.
     */
    public double[] getValues(String attrib, int start, int windowSize, boolean useCurrent) {
        double[] out = new double[windowSize];

        try {
            DataPoint dp0 = useCurrent ? currently : hourly[start];
            out[0] = dp0.getValue(attrib);

            for (int x = 1; x < windowSize; x++) {
                DataPoint dp = hourly[x + start];
                out[x] = dp.getValue(attrib);
            }
        } catch (Exception ignore) {
        }
        return out;
    }

    /**
     * Returns the current reading when the time is within 10 minutes of it, otherwise interpolates
     * linearly between the two hourly points around the time; currently must be non-null because
     * it is read first.
     */
    public double getTemperatureAt(long timeMillis, boolean apparent) {
        // check current first

        if (Math.abs(timeMillis - currently.time) < 10 * 60 * 1000L) {
            return apparent ? currently.apparentTemperature : currently.temperature;
        }

        if (hourly != null && hourly.length > 0) {
            for (int i = 0; i < hourly.length - 1; i++) {
                long time0 = hourly[i].time;
                long time1 = hourly[i + 1].time;

                // Each pair covers the half-open span [time0, time1); e.g. hourly temperatures 10
                // and 16 an hour apart and a time 15 minutes after the first give ttt 0.25 and a
                // result of 11.5.
                if (timeMillis >= time0)
                    if (timeMillis < time1) {
                        double t0 = apparent ? hourly[i].apparentTemperature : hourly[i].temperature;
                        double t1 = apparent ? hourly[i + 1].apparentTemperature : hourly[i + 1].temperature;
                        double ttt = (double) (timeMillis - time0) / (time1 - time0);
                        return t0 + ttt * (t1 - t0);
                    }
            }
        }

        // Reached when the time falls outside every hourly span or hourly has fewer than two
        // points.
        return currently.temperature;
    }

    public double getTemperatureAt(long timeMillis) {
        return getTemperatureAt(timeMillis, false);
    }

    /**
     * True when the current time lies between the first day's sunrise and sunset, both ends
     * included; needs currently and a non-empty daily array.
     */
    public boolean isDaytime() {
        long ctm = this.currently.time;
        return ctm <= daily[0].sunsetTime && ctm >= daily[0].sunriseTime;
    }
}
