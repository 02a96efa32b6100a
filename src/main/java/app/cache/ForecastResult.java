/*
 * Pairs a widget's configuration with its fetched forecast and a user-facing error message. The
 * message is resolved from a string resource when the object is constructed. The class is
 * Parcelable, so it can be passed through Android Parcels. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package app.cache;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.forecast.model.WidgetConfig;
import app.data.forecast.WeatherForecast;

import net.bravidex.darksky.R;

public class ForecastResult implements Parcelable {
    public final WidgetConfig widget;
    public final WeatherForecast forecast;
    public String errorMessage;

    public ForecastResult(Context context, WidgetConfig widget, WeatherForecast forecast) {
        // Delegates with the generic forecast-failure message.
        this(context, widget, forecast, R.string.unable_to_get_forecast);
    }

    public int getWidgetId() {
        return widget.widgetId;
    }

    public ForecastResult(Context context, WidgetConfig widget,
                          WeatherForecast forecast, int StringId) {
        this.widget = widget;
        this.forecast = forecast;
        // A StringId of -1 selects the default message. Example: passing -1 stores the text of
        // unable_to_get_forecast, and any other id is looked up as given. The message is set
        // whether or not a forecast is present.
        this.errorMessage = context.getString(StringId
                != -1 ? StringId : R.string.unable_to_get_forecast);
    }

    public boolean followsCurrentLocation() {
        return widget.hasNoLocation();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: widget, forecast, then
     * error message. Changing one side without the other corrupts the unparcelled object.
     */
    private ForecastResult(Parcel in) {
        widget = in.readParcelable(WidgetConfig.class.getClassLoader());
        forecast = in.readParcelable(WeatherForecast.class.getClassLoader());
        errorMessage = in.readString();
    }

    /**
     * The Parcelable contract requires this static CREATOR, which rebuilds instances through the
     * private Parcel constructor.
     */
    public static final Creator<ForecastResult> CREATOR =
            new Creator<ForecastResult>() {
                @Override
                public ForecastResult createFromParcel(Parcel in) {
                    return new ForecastResult(in);
                }

                @Override
                public ForecastResult[] newArray(int size) {
                    return new ForecastResult[size];
                }
            };

    @Override
    public int describeContents() {
        // Returns 0 because the object writes no file descriptors into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on so the nested Parcelables are written under the same flags.
        dest.writeParcelable(widget, flags);
        dest.writeParcelable(forecast, flags);
        dest.writeString(errorMessage);
    }

    @Override
    public String toString() {
        return "";
    }
}
