/*
 * Parcelable pairing one AlertSettings with a list of condition objects from app.forecast.model
 * that share this class's simple name. The display title and description are built from the first
 * condition and the alert's label, hour and minute. copy gives a rule with a new list and new
 * element objects. Parcel writing and reading follow one order, alert then conditions, and must
 * stay in step.
 */
package app.cache;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.forecast.model.AlertSettings;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.bravidex.darksky.R;

public class NotificationRule implements Parcelable {
    public AlertSettings alert;

    /**
     * Title and description read only the first element, and both need the list non-empty.
     */
    public List<app.forecast.model.NotificationRule> conditions;

    public NotificationRule() {}

    public NotificationRule(AlertSettings alertSettings, List<app.forecast.model.NotificationRule> conditions) {
        this.alert = alertSettings;
        this.conditions = conditions;
    }

    public NotificationRule(AlertSettings alertSettings, app.forecast.model.NotificationRule condition) {
        this.alert = alertSettings;
        // Starts a new mutable list, so conditions can be added later.
        this.conditions = new ArrayList<>();
        this.conditions.add(condition);
    }

    public NotificationRule copy() {
        // A new list with each condition rebuilt from the old one, so adding or removing entries
        // on the copy leaves this rule's list unchanged. A null list throws NullPointerException
        // here.
        List<app.forecast.model.NotificationRule> conditions = new ArrayList<>();
        for (app.forecast.model.NotificationRule condition : this.conditions) {
            conditions.add(new app.forecast.model.NotificationRule(condition));
        }
        return new NotificationRule(new AlertSettings(alert), conditions);
    }

    /**
     * A rule counts as scheduled only when its settings carry a row id; a null alert is handled
     * here.
     */
    public boolean hasAlert() {
        return alert != null && alert.id != null;
    }

    public app.forecast.model.NotificationRule getFirstCondition() {
        // A null or empty list gives null instead of throwing.
        return conditions != null && conditions.size() > 0 ? conditions.get(0) : null;
    }

    /**
     * Unlike hasAlert, this throws when alert is null. Only a notify of exactly 1 counts as
     * enabled.
     */
    public Boolean isEnabled() {
        return alert.notify == 1;
    }

    public String getTitle(Context context) {
        // A null or empty label falls back to a title chosen by the first condition's metric.
        // alert must be non-null and the list non-empty.
        if (TextUtils.isEmpty(alert.label)) {
            app.forecast.model.NotificationRule condition = conditions.get(0);
            // A null metric throws NullPointerException, since a switch on a null String does.
            switch (condition.metric) {
                case "precipProbability":
                    return context.getString(R.string.custom_notification_precip_prob_title);
                case "uvIndex":
                    return context.getString(R.string.custom_notification_uv_index_title);
                case "temperature":
                    return context.getString(R.string.custom_notification_temperature_title);
                case "apparentTemperature":
                    return context.getString(R.string.custom_notification_apparent_temperature_title);
                case "windSpeed":
                    return context.getString(R.string.custom_notification_wind_speed_title);
                case "windGust":
                    return context.getString(R.string.custom_notification_wind_gust_title);
                case "snowfall":
                    return context.getString(R.string.custom_notification_snowfall_title);
                case "humidity":
                    return context.getString(R.string.custom_notification_humidity_title);
                case "dewPoint":
                    return context.getString(R.string.custom_notification_dew_point_title);
                case "cloudCover":
                    return context.getString(R.string.custom_notification_cloud_cover_title);
                case "pressure":
                    return context.getString(R.string.custom_notification_pressure_title);
                default:
                    // Unknown metrics fall back to the raw metric string as the title.
                    return condition.metric;
            }
        } else {
            return alert.label;
        }
    }

    public String getDescription(Context context, boolean shortDescription) {
        app.forecast.model.NotificationRule condition = conditions.get(0);
        String metric = condition.metric;
        String comparison = condition.comparison;
        String timeOfDay = condition.timeOfDay;
        int descResourceId;
        // Chooses among 24 resources: time of day (night, day or anything else), then snowfall
        // metric, above, changes_by or any other comparison, then short or long. Snowfall takes
        // precedence over the comparison. Example: "day" with metric "temperature" and comparison
        // "below" gives day_below_short_desc when short. A null timeOfDay throws here.
        switch (timeOfDay) {
            case "night":
                if ("snowfall".equals(metric)) {
                    descResourceId = shortDescription ? R.string.custom_notification_night_snowfall_short_desc :
                            R.string.custom_notification_night_snowfall_long_desc;
                } else if ("above".equals(comparison)) {
                    descResourceId = shortDescription ? R.string.custom_notification_night_above_short_desc :
                            R.string.custom_notification_night_above_long_desc;
                } else if ("changes_by".equals(comparison)) {
                    descResourceId = shortDescription ? R.string.custom_notification_night_changes_by_short_desc :
                            R.string.custom_notification_night_changes_by_long_desc;
                } else {
                    descResourceId = shortDescription ? R.string.custom_notification_night_below_short_desc :
                            R.string.custom_notification_night_below_long_desc;
                }
                break;
            case "day":
                if ("snowfall".equals(metric)) {
                    descResourceId = shortDescription ? R.string.custom_notification_day_snowfall_short_desc :
                            R.string.custom_notification_day_snowfall_long_desc;
                } else if ("above".equals(comparison)) {
                    descResourceId = shortDescription ? R.string.custom_notification_day_above_short_desc :
                            R.string.custom_notification_day_above_long_desc;
                } else if ("changes_by".equals(comparison)) {
                    descResourceId = shortDescription ? R.string.custom_notification_day_changes_by_short_desc :
                            R.string.custom_notification_day_changes_by_long_desc;
                } else {
                    descResourceId = shortDescription ? R.string.custom_notification_day_below_short_desc :
                            R.string.custom_notification_day_below_long_desc;
                }
                break;
            default:
                if ("snowfall".equals(metric)) {
                    descResourceId = shortDescription ? R.string.custom_notification_snowfall_short_desc :
                            R.string.custom_notification_snowfall_long_desc;
                } else if ("above".equals(comparison)) {
                    descResourceId = shortDescription ? R.string.custom_notification_above_short_desc :
                            R.string.custom_notification_above_long_desc;
                } else if ("changes_by".equals(comparison)) {
                    descResourceId = shortDescription ? R.string.custom_notification_changes_by_short_desc :
                            R.string.custom_notification_changes_by_long_desc;
                } else {
                    descResourceId = shortDescription ? R.string.custom_notification_below_short_desc :
                            R.string.custom_notification_below_long_desc;
                }
                break;
        }

        // Format arguments are, in order, the alert time, the condition label and the formatted
        // value, and every chosen resource is filled with these three.
        return context.getString(descResourceId,
                AppResources.formatTime(this.alert.hour, this.alert.minute),
                condition.getLabel(context),
                condition.formatValue()
            );
    }

    /**
     * Required by Parcelable; each entry point builds the rule through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<NotificationRule> CREATOR = new Parcelable.Creator() {
        public NotificationRule createFromParcel(Parcel parcel) {
            return new NotificationRule(parcel);
        }

        public Object[] newArray(int size) {
            return new NotificationRule[size];
        }
    };

    private NotificationRule(Parcel parcel) {
        // Reads in the same order writeToParcel writes.
        this.alert = (AlertSettings)parcel.readParcelable(AlertSettings.class.getClassLoader());
        this.conditions = parcel.createTypedArrayList(app.forecast.model.NotificationRule.CREATOR);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.alert, flags);
        dest.writeTypedList(this.conditions);
    }

    public String toString() {
        return "";
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationRule)) {
            return false;
        }

        NotificationRule rule = (NotificationRule) o;
        // Throws NullPointerException when this rule's alert is null. conditions are compared with
        // Objects.equals, so two null lists match and lists compare element by element.
        return alert.equals(rule.alert) && Objects.equals(conditions, rule.conditions);
    }
}
