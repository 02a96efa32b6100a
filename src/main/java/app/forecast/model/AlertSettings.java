package app.forecast.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable holder for one alert's time, label, value range and frequency; timeMillis may be
 * null, as the no-argument constructor sets it.
 */
public class AlertSettings implements Parcelable {

  public Long timeMillis;
  public String label;
  public Integer minValue;
  public Integer maxValue;
  public Integer frequency;

  public AlertSettings(Long timeMillis, String label, Integer minValue, Integer maxValue, Integer frequency) {
    this.timeMillis = timeMillis;
    this.label = label;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.frequency = frequency;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AlertSettings)) return false;
    AlertSettings as = (AlertSettings) o;
    // Compares only range and label; timeMillis and frequency are ignored. Throws
    // NullPointerException if this minValue or maxValue is null.
    return this.minValue.equals(as.minValue)
      && this.maxValue.equals(as.maxValue)
      && TextUtils.equals(label, as.label);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match the Parcel constructor exactly: time, min, max, label,
    // frequency.
    dest.writeValue(timeMillis);
    dest.writeValue(minValue);
    dest.writeValue(maxValue);
    dest.writeString(label);
    dest.writeValue(frequency);
  }

  public AlertSettings() {
    // Defaults: no time, empty label, range 8 to 30, frequency 1.
    this(null, "", 8, 30, 1);
  }

  public AlertSettings(AlertSettings alertSettings) {
    this.timeMillis = alertSettings.timeMillis;
    this.label = alertSettings.label;
    this.minValue = alertSettings.minValue;
    this.maxValue = alertSettings.maxValue;
    this.frequency = alertSettings.frequency;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "";
  }

  /**
   * Reads in the same order writeToParcel wrote; readValue restores null for boxed fields.
   */
  private AlertSettings(Parcel in) {
    this.timeMillis = (Long) in.readValue(Long.class.getClassLoader());
    this.minValue = (Integer) in.readValue(Integer.class.getClassLoader());
    this.maxValue = (Integer) in.readValue(Integer.class.getClassLoader());
    this.label = in.readString();
    frequency = (Integer) in.readValue(Integer.class.getClassLoader());
  }

  public static final Parcelable.Creator<AlertSettings> CREATOR = new Parcelable.Creator<AlertSettings>() {
    @Override
    public AlertSettings createFromParcel(Parcel source) {
      return new AlertSettings(source);
    }

    @Override
    public AlertSettings[] newArray(int size) {
      return new AlertSettings[size];
    }
  };
}
