/*
 * Holds the settings of one home-screen widget and carries them through a Parcel. widgetType is an
 * integer code from 1 to 7. The context constructor derives it from the widget's ComponentName,
 * and getWidgetClass and getTitle map it back; 0 means no match. setLocation keeps locationType,
 * coordinates and name consistent, and toLocation and hasNoLocation read them back. The Parcel
 * format marks each nullable number with a presence byte, so the writer and the Parcel constructor
 * must keep the same field order.
 */
package app.forecast.model;

import app.data.forecast.GeoPlace;

import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import app.util.AppResources;
import net.bravidex.darksky.R;
import net.bravidex.darksky.widgets.ClockWeekWidget;
import net.bravidex.darksky.widgets.ClockWidget;
import net.bravidex.darksky.widgets.DaySummaryWidget;
import net.bravidex.darksky.widgets.HorizontalTimelineWidget;
import net.bravidex.darksky.widgets.NextHourWidget;
import net.bravidex.darksky.widgets.SmallConditionWidget;
import net.bravidex.darksky.widgets.WeekWidget;

public class WidgetConfig implements Parcelable {
    public Integer widgetId;
    /**
     * Codes 1 to 7 name the widget classes listed in getWidgetClass. 0 is set when the component
     * matched none of them.
     */
    public Integer widgetType;
    public Integer subtype;
    public Integer iconType;
    /**
     * 0 means no fixed location and 1 means a stored place, as set by setLocation.
     */
    public Integer locationType;
    public Double latitude;
    public Double longitude;
    public String locationName;
    public Integer bgColor;
    public Integer textColor;
    /**
     * Stored as 1 or 0 rather than a boolean; usesFeelsLike treats only 1 as true.
     */
    public Integer useFeelsLike;

    public WidgetConfig(
            Integer widgetId, Integer widgetType, Integer subtype, Integer iconType, Integer locationType,
            Double latitude, Double longitude, String locationName, Integer bgColor, Integer textColor,
            Integer useFeelsLike) {
        this.widgetId = widgetId;
        this.widgetType = widgetType;
        this.subtype = subtype;
        this.iconType = iconType;
        this.locationType = locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationName = locationName;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.useFeelsLike = useFeelsLike;
    }

    /**
     * An empty place also zeroes the coordinates and clears the name, so no earlier place survives
     * a switch to no location.
     */
    public void setLocation(GeoPlace location) {
        if (GeoPlace.isEmpty(location)) {
            // locationType 0 marks no fixed location; hasNoLocation and toLocation rely on it.
            this.locationType = 0;
            this.latitude = 0D;
            this.longitude = 0D;
            this.locationName = null;
        } else {
            this.locationType = 1;
            this.latitude = (double) location.latitude;
            this.longitude = (double) location.longitude;
            this.locationName = location.name;
        }
    }

    /**
     * Code 0 and any other unlisted code give null. A null widgetType throws on unboxing in the
     * switch.
     */
    public Class getWidgetClass() {
        switch (widgetType) {
            case 1: return NextHourWidget.class;
            case 2: return DaySummaryWidget.class;
            case 3: return WeekWidget.class;
            case 4: return HorizontalTimelineWidget.class;
            case 5: return ClockWidget.class;
            case 6: return ClockWeekWidget.class;
            case 7: return SmallConditionWidget.class;
        }
        return null;
    }

    public boolean hasNoLocation() {
        // Objects.equals lets a null locationType count as having a location rather than
        // throwing.
        return Objects.equals(locationType, 0);
    }

    /**
     * Null, or any value other than 1, counts as false.
     */
    public boolean usesFeelsLike() {
        return Objects.equals(useFeelsLike, 1);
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
     * widgetId goes out as a plain int, so it must be non-null. Every other boxed number is
     * preceded by a byte: 0 for null, or 1 followed by the value. locationName relies on
     * writeString, which carries null itself.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.widgetId);
        if (this.widgetType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.widgetType);
        }
        if (this.subtype == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.subtype);
        }
        if (this.iconType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.iconType);
        }
        if (this.locationType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.locationType);
        }
        if (this.latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.latitude);
        }
        if (this.longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.longitude);
        }
        dest.writeString(this.locationName);
        if (this.bgColor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.bgColor);
        }
        if (this.textColor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.textColor);
        }
        if (this.useFeelsLike == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.useFeelsLike);
        }
    }

    /**
     * Finds the type code by testing componentName against each widget class in turn, and the
     * first match wins; ClockWeekWidget is tested before ClockWidget. With no match widgetType
     * stays 0, so getWidgetClass returns null and getTitle returns an empty string.
     */
    public WidgetConfig(Context context, ComponentName componentName, Integer widgetId, Integer subtype, Integer iconType, GeoPlace location, Integer bgColor, Integer textColor, boolean useFeelsLike) {
        this.widgetId = widgetId;
        // Preset to 0 so that an unrecognized component still leaves a non-null code.
        this.widgetType = 0;

        if (AppResources.isComponentOf(context, NextHourWidget.class, componentName)) {
            this.widgetType = 1;
        } else if (AppResources.isComponentOf(context, DaySummaryWidget.class, componentName)) {
            this.widgetType = 2;
        } else if (AppResources.isComponentOf(context, WeekWidget.class, componentName)) {
            this.widgetType = 3;
        } else if (AppResources.isComponentOf(context, HorizontalTimelineWidget.class, componentName)) {
            this.widgetType = 4;
        } else if (AppResources.isComponentOf(context, ClockWeekWidget.class, componentName)) {
            this.widgetType = 6;
        } else if (AppResources.isComponentOf(context, ClockWidget.class, componentName)) {
            this.widgetType = 5;
        } else if (AppResources.isComponentOf(context, SmallConditionWidget.class, componentName)) {
            this.widgetType = 7;
        }
        else {
            Object[] objArr = new Object[1];
            objArr[0] = componentName;
        }
        this.subtype = subtype;
        this.iconType = iconType;
        this.bgColor = bgColor;
        this.textColor = textColor;
        // Stored as 1 or 0, matching what usesFeelsLike checks.
        this.useFeelsLike = useFeelsLike ? 1 : 0;
        // Runs last so that locationType, coordinates and name all come from the same GeoPlace.
        setLocation(location);
    }

    /**
     * Returns null only when locationType is 0. A null locationType still builds a GeoPlace from
     * whatever name and coordinates are stored.
     */
    public GeoPlace toLocation() {
        if (hasNoLocation()) return null;
        return new GeoPlace(locationName, latitude, longitude);
    }

    /**
     * Unlisted codes, including 0, give an empty title. A null widgetType throws.
     */
    public String getTitle(Context context) {
        switch (widgetType) {
            case 1: return context.getString(R.string.next_hour_widget_title);
            case 2: return context.getString(R.string.day_summary_widget_title);
            case 3: return context.getString(R.string.week_widget_title);
            case 4: return context.getString(R.string.timeline_widget_title);
            case 5: return context.getString(R.string.clock_widget_title);
            case 6: return context.getString(R.string.clock_week_widget_title);
            case 7: return context.getString(R.string.small_condition_widget_title);
        }
        return "";
    }

    /**
     * Reads fields in writeToParcel's order. A flag byte of 0 restores null; any other flag is
     * followed by the value.
     */
    public WidgetConfig(Parcel in) {
        this.widgetId = in.readInt();
        if (in.readByte() == 0) {
            this.widgetType = null;
        } else {
            this.widgetType = in.readInt();
        }
        if (in.readByte() == 0) {
            this.subtype = null;
        } else {
            this.subtype = in.readInt();
        }
        if (in.readByte() == 0) {
            this.iconType = null;
        } else {
            this.iconType = in.readInt();
        }
        if (in.readByte() == 0) {
            this.locationType = null;
        } else {
            this.locationType = in.readInt();
        }
        if (in.readByte() == 0) {
            this.latitude = null;
        } else {
            this.latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.longitude = null;
        } else {
            this.longitude = in.readDouble();
        }
        this.locationName = in.readString();
        if (in.readByte() == 0) {
            this.bgColor = null;
        } else {
            this.bgColor = in.readInt();
        }
        if (in.readByte() == 0) {
            this.textColor = null;
        } else {
            this.textColor = in.readInt();
        }
        if (in.readByte() == 0) {
            this.useFeelsLike = null;
        } else {
            this.useFeelsLike = in.readInt();
        }
    }

    public static final Parcelable.Creator<WidgetConfig> CREATOR = new Parcelable.Creator<WidgetConfig>() {
        @Override
        public WidgetConfig createFromParcel(Parcel source) {
            return new WidgetConfig(source);
        }

        @Override
        public WidgetConfig[] newArray(int size) {
            return new WidgetConfig[size];
        }
    };
}
