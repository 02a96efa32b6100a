/*
 * Holds one weather alert parsed from JSON, with its issue and expiry times scaled to
 * milliseconds, and passes it between components as a Parcelable.
 */
package app.data.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WeatherAlert implements Parcelable {
    public final String title;
    public final String description;
    public final String uri;
    public final long timeMillis, expiresMillis;

    public final String severity;

    public WeatherAlert(JSONObject o) {
        title = o.optString("title");
        description = o.optString("description");
        uri = o.optString("uri");
        // Times arrive in seconds; a missing key gives optLong's 0, so the millisecond field is
        // also 0.
        timeMillis = o.optLong("time") * 1000L;
        expiresMillis = o.optLong("expires") * 1000L;
        severity = o.optString("severity");
    }

    /**
     * Case-insensitive match on the title; a null title also counts as not a red flag warning,
     * since equalsIgnoreCase(null) is false.
     */
    public boolean isNotRedFlagWarning() {
        return !"Red Flag Warning".equalsIgnoreCase(title);
    }

    /**
     * Reads the four strings, then the two longs, which is the writeToParcel order rather than the
     * JSON constructor's order; both methods must change together.
     */
    public WeatherAlert(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        severity = in.readString();
        timeMillis = in.readLong();
        expiresMillis = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(uri);
        parcel.writeString(severity);

        parcel.writeLong(timeMillis);
        parcel.writeLong(expiresMillis);
    }

    public static final Creator<WeatherAlert> CREATOR = new Creator<WeatherAlert>() {
        @Override
        public WeatherAlert createFromParcel(Parcel in) {
            return new WeatherAlert(in);
        }

        @Override
        public WeatherAlert[] newArray(int size) {
            return new WeatherAlert[size];
        }
    };
}
