/*
 * Holds one weather alert, built from a JSON object or restored from a Parcel, and exposes its
 * title, description, link, severity and expiry. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package net.bravidex.darksky.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Alert implements Parcelable {
	
	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
		public Alert createFromParcel(Parcel in) {
			return new Alert(in);
		}

		public Alert[] newArray(int size) {
			return new Alert[size];
		}
	};

	private String title;
	private String description;
	private String uri;
    private String severity;
    private long dateMillis;
	
	public Alert(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
        severity = in.readString();
        dateMillis = in.readLong();
    }

	public Alert(JSONObject dataJSON) {
		title = dataJSON.optString("title");
		description = dataJSON.optString("description");
        uri = dataJSON.optString("uri");
        // expires arrives in seconds and is stored in milliseconds, so 1500000000 becomes
        // 1500000000000. A missing key gives optLong's 0, so expires() then returns the epoch.
        dateMillis = 1000l * dataJSON.optLong("expires");
        severity = dataJSON.optString("severity");
    }

	public String title() {
		return title;
	}
	
	public String description() {
		return description;
	}
	
	public String uri() {
		return uri;
	}
	
	public Date expires() {
		return new Date(dateMillis);
	}

    public String severity() {
        return severity;
    }

    /**
     * Any severity other than exactly "advisory" counts as important, including null or an
     * unrecognised value.
     */
    public boolean isImportant() {
        return !"advisory".equals(severity());
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
        dest.writeString(severity);
        dest.writeLong(dateMillis);

    }

}
