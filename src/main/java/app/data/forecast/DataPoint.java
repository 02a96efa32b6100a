/*
 * Holds one forecast reading, either the current conditions or one entry of a minutely, hourly or
 * daily series, built from a JSON object and passed between Android components as a Parcelable.
 * The JSON constructor scales every timestamp from seconds to milliseconds once, so all time
 * fields and getDate work in epoch milliseconds. getValue and the temperature getters let callers
 * pick a field by key or by the apparent flag instead of naming it. The Parcel constructor and
 * writeToParcel must read and write the fields in exactly the same order for a round trip to
 * restore them.
 */
package app.data.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class DataPoint implements Parcelable {
    /**
     * Holds whatever string the caller passes to the JSON constructor; it is not read from the
     * JSON object itself, and it travels last in the parcel.
     */
    public final String timezone;
    /**
     * Epoch milliseconds; 0 when the JSON lacks the key, since optLong defaults to 0 and 0 times
     * 1000 is still 0.
     */
    public final long time, sunriseTime, sunsetTime;

    public final String summary;
    public final String icon;

    /**
     * A key missing from the JSON leaves its double as NaN, the optDouble default, so arithmetic
     * on an absent value yields NaN rather than throwing.
     */
    public final double moonPhase,
            nearestStormDistance, nearestStormBearing,
            precipProbability, precipIntensity, precipIntensityError, precipIntensityMax, precipAccumulation;

    public final long precipIntensityMaxTime;

    public final String precipType;

    public final long temperatureMinTime, temperatureMaxTime;
    public final long temperatureLowTime, temperatureHighTime;
    public final long apparentTemperatureMinTime, apparentTemperatureMaxTime;
    public final double temperature, temperatureMin, temperatureMax, temperatureLow, temperatureHigh;
    public final double apparentTemperature, apparentTemperatureMin, apparentTemperatureMax,
            apparentTemperatureLow, apparentTemperatureHigh;

    public final double dewPoint, windSpeed, windGust, windBearing,
            cloudCover, humidity, pressure, visibility,
            uvIndex;

    /**
     * Every field is read with the opt getters, so a missing or wrongly typed key never throws; it
     * just leaves the default for that type.
     */
    public DataPoint(String timezone, JSONObject o) {
        this.timezone = timezone;

        // Seconds are scaled to milliseconds here, e.g. a JSON time of 60 becomes 60000; the same
        // scaling is applied to each *Time field below.
        time = o.optLong("time") * 1000L;
        sunriseTime = o.optLong("sunriseTime") * 1000L;
        sunsetTime = o.optLong("sunsetTime") * 1000L;

        // optString gives an empty string, not null, when the key is absent.
        summary = o.optString("summary");
        icon = o.optString("icon");

        moonPhase = o.optDouble("moonPhase");
        nearestStormDistance = o.optDouble("nearestStormDistance");
        nearestStormBearing = o.optDouble("nearestStormBearing");

        precipProbability = o.optDouble("precipProbability");
        precipIntensity = o.optDouble("precipIntensity");
        precipIntensityError = o.optDouble("precipIntensityError");
        precipIntensityMax = o.optDouble("precipIntensityMax");
        precipIntensityMaxTime = o.optLong("precipIntensityMaxTime") * 1000L;

        precipType = o.optString("precipType");
        precipAccumulation = o.optDouble("precipAccumulation");

        temperature = o.optDouble("temperature");

        temperatureMin = o.optDouble("temperatureMin");
        temperatureMinTime = o.optLong("temperatureMinTime") * 1000L;
        temperatureMax = o.optDouble("temperatureMax");
        temperatureMaxTime = o.optLong("temperatureMaxTime") * 1000L;

        temperatureLow = o.optDouble("temperatureLow");
        temperatureLowTime = o.optLong("temperatureLowTime") * 1000L;
        temperatureHigh = o.optDouble("temperatureHigh");
        temperatureHighTime = o.optLong("temperatureHighTime") * 1000L;

        apparentTemperature = o.optDouble("apparentTemperature");

        apparentTemperatureMin = o.optDouble("apparentTemperatureMin");
        apparentTemperatureMinTime = o.optLong("apparentTemperatureMinTime") * 1000L;
        apparentTemperatureMax = o.optDouble("apparentTemperatureMax");
        apparentTemperatureMaxTime = o.optLong("apparentTemperatureMaxTime") * 1000L;

        apparentTemperatureLow = o.optDouble("apparentTemperatureLow");
        apparentTemperatureHigh = o.optDouble("apparentTemperatureHigh");

        dewPoint = o.optDouble("dewPoint");

        windSpeed = o.optDouble("windSpeed");

        windGust = o.optDouble("windGust");
        windBearing = o.optDouble("windBearing");
        cloudCover = o.optDouble("cloudCover");
        humidity = o.optDouble("humidity");
        pressure = o.optDouble("pressure");
        visibility = o.optDouble("visibility");
        uvIndex = o.optDouble("uvIndex");
    }

    /**
     * time already holds milliseconds, so it goes straight into Date without further scaling.
     */
    public Date getDate() {
        return new Date(time);
    }

    /**
     * Maps a field name to its value for callers that choose the attribute at run time, such as
     * WeatherForecast.getValues; only the eleven listed keys are recognized.
     */
    public double getValue(String key) {
        switch (key) {
            case "precipProbability":
                return precipProbability;
            case "temperature":
                return temperature;
            case "apparentTemperature":
                return apparentTemperature;
            case "dewPoint":
                return dewPoint;
            case "windSpeed":
                return windSpeed;
            case "windGust":
                return windGust;
            case "windBearing":
                return windBearing;
            case "uvIndex":
                return uvIndex;
            case "cloudCover":
                return cloudCover;
            case "pressure":
                return pressure;
            case "humidity":
                return humidity;
        }
        // Any other key, including real fields such as visibility or temperatureHigh, returns 0,
        // which callers cannot tell apart from a genuine zero reading.
        return 0;
    }

    /**
     * Gives the same result as getTemperatureLow(false).
     */
    public double getTemperatureLow() {
        return temperatureLow;
    }

    /**
     * The apparent flag selects the apparentTemperature* field over the plain one;
     * getTemperatureLow and getTemperature use the same switch.
     */
    public double getTemperatureHigh(boolean apparent) {
        return apparent ? apparentTemperatureHigh : temperatureHigh;
    }

    public double getTemperatureLow(boolean apparent) {
        return apparent ? apparentTemperatureLow : temperatureLow;
    }

    public double getTemperature(boolean apparent) {
        return apparent ? apparentTemperature : temperature;
    }

    /**
     * Rebuilds a point from a parcel: ten longs, then three strings, then twenty-seven doubles,
     * then timezone, matching writeToParcel. This order differs from the field declarations, so a
     * new field must be added at the same position in both methods.
     */
    public DataPoint(Parcel in) {
        time = in.readLong();
        sunriseTime = in.readLong();
        sunsetTime = in.readLong();
        precipIntensityMaxTime = in.readLong();
        temperatureMinTime = in.readLong();
        temperatureMaxTime = in.readLong();
        temperatureLowTime = in.readLong();
        temperatureHighTime = in.readLong();
        apparentTemperatureMinTime = in.readLong();
        apparentTemperatureMaxTime = in.readLong();

        summary = in.readString();
        icon = in.readString();
        precipType = in.readString();

        moonPhase = in.readDouble();
        nearestStormDistance = in.readDouble();
        nearestStormBearing = in.readDouble();

        precipProbability = in.readDouble();
        precipIntensity = in.readDouble();
        precipIntensityError = in.readDouble();
        precipIntensityMax = in.readDouble();
        precipAccumulation = in.readDouble();

        temperature = in.readDouble();
        temperatureMin = in.readDouble();
        temperatureMax = in.readDouble();
        temperatureLow = in.readDouble();
        temperatureHigh = in.readDouble();

        apparentTemperature = in.readDouble();
        apparentTemperatureMin = in.readDouble();
        apparentTemperatureMax = in.readDouble();
        apparentTemperatureLow = in.readDouble();
        apparentTemperatureHigh = in.readDouble();

        dewPoint = in.readDouble();
        windSpeed = in.readDouble();
        windGust = in.readDouble();
        windBearing = in.readDouble();
        cloudCover = in.readDouble();
        humidity = in.readDouble();
        pressure = in.readDouble();
        visibility = in.readDouble();
        uvIndex = in.readDouble();
        // timezone is read last because writeToParcel writes it last; moving it on one side alone
        // would misalign the reads.
        timezone = in.readString();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(time);
        parcel.writeLong(sunriseTime);
        parcel.writeLong(sunsetTime);
        parcel.writeLong(precipIntensityMaxTime);
        parcel.writeLong(temperatureMinTime);
        parcel.writeLong(temperatureMaxTime);
        parcel.writeLong(temperatureLowTime);
        parcel.writeLong(temperatureHighTime);
        parcel.writeLong(apparentTemperatureMinTime);
        parcel.writeLong(apparentTemperatureMaxTime);

        parcel.writeString(summary);
        parcel.writeString(icon);
        parcel.writeString(precipType);

        parcel.writeDouble(moonPhase);
        parcel.writeDouble(nearestStormDistance);
        parcel.writeDouble(nearestStormBearing);

        parcel.writeDouble(precipProbability);
        parcel.writeDouble(precipIntensity);
        parcel.writeDouble(precipIntensityError);
        parcel.writeDouble(precipIntensityMax);
        parcel.writeDouble(precipAccumulation);

        parcel.writeDouble(temperature);
        parcel.writeDouble(temperatureMin);
        parcel.writeDouble(temperatureMax);
        parcel.writeDouble(temperatureLow);
        parcel.writeDouble(temperatureHigh);

        parcel.writeDouble(apparentTemperature);
        parcel.writeDouble(apparentTemperatureMin);
        parcel.writeDouble(apparentTemperatureMax);
        parcel.writeDouble(apparentTemperatureLow);
        parcel.writeDouble(apparentTemperatureHigh);

        parcel.writeDouble(dewPoint);
        parcel.writeDouble(windSpeed);
        parcel.writeDouble(windGust);
        parcel.writeDouble(windBearing);
        parcel.writeDouble(cloudCover);
        parcel.writeDouble(humidity);
        parcel.writeDouble(pressure);
        parcel.writeDouble(visibility);
        parcel.writeDouble(uvIndex);
        parcel.writeString(timezone);
    }

    /**
     * Android's Parcelable machinery looks up this static CREATOR to rebuild DataPoint objects and
     * arrays, as WeatherForecast does through createTypedArray.
     */
    public static final Creator<DataPoint> CREATOR = new Creator<DataPoint>() {
        @Override
        public DataPoint createFromParcel(Parcel in) {
            return new DataPoint(in);
        }

        @Override
        public DataPoint[] newArray(int size) {
            return new DataPoint[size];
        }
    };
}
