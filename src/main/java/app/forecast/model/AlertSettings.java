package app.forecast.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable holder for one alert's row id, label, hour, minute and notify flag; id may be null,
 * as the no-argument constructor sets it.
 */
public class AlertSettings implements Parcelable {

  public Long id;
  public String label;
  public Integer hour;
  public Integer minute;
  public Integer notify;

  public AlertSettings(Long id, String label, Integer hour, Integer minute, Integer notify) {
    this.id = id;
    this.label = label;
    this.hour = hour;
    this.minute = minute;
    this.notify = notify;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AlertSettings)) return false;
    AlertSettings as = (AlertSettings) o;
    // Compares only time and label; id and notify are ignored. Throws
    // NullPointerException if this hour or minute is null.
    return this.hour.equals(as.hour)
      && this.minute.equals(as.minute)
      && TextUtils.equals(label, as.label);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match the Parcel constructor exactly: id, hour, minute, label,
    // notify.
    dest.writeValue(id);
    dest.writeValue(hour);
    dest.writeValue(minute);
    dest.writeString(label);
    dest.writeValue(notify);
  }

  public AlertSettings() {
    // Defaults: no id, empty label, 8:30, notify 1.
    this(null, "", 8, 30, 1);
  }

  public AlertSettings(AlertSettings alertSettings) {
    this.id = alertSettings.id;
    this.label = alertSettings.label;
    this.hour = alertSettings.hour;
    this.minute = alertSettings.minute;
    this.notify = alertSettings.notify;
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
    this.id = (Long) in.readValue(Long.class.getClassLoader());
    this.hour = (Integer) in.readValue(Integer.class.getClassLoader());
    this.minute = (Integer) in.readValue(Integer.class.getClassLoader());
    this.label = in.readString();
    notify = (Integer) in.readValue(Integer.class.getClassLoader());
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
