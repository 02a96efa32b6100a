/*
 * Builds the current-conditions detail view from the forecast held by the hosting DarkSky
 * activity. It turns temperature, wind, humidity with dew point, the pressure trend, visibility
 * and UV index into formatted text in six TextViews. All binding happens once in onCreateView
 * inside one try block, so a failure at any step leaves the later fields unset but still returns
 * the inflated layout. A tap anywhere on the root view is forwarded to the activity as a back
 * press.
 */
package net.bravidex.darksky.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.Units;

public class CurrentConditionsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_current_conditions,
                container, false);

        Analytics.setScreen("Current Conditions Screen");

        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getActivity() is null once the fragment is detached, so a tap is ignored then.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        try {
            // The cast fails if the host is not a DarkSky, and later reads fail if currentForecast
            // is null; either exception drops to the catch below.
            Forecast forecast = ((DarkSky) getActivity()).currentForecast;

            TextView cTemp = (TextView) rootView.findViewById(R.id.tempTextView);
            TextView cWind = (TextView) rootView.findViewById(R.id.windTextView);
            TextView cHumidity = (TextView) rootView.findViewById(R.id.humidityTextView);
            TextView cPressure = (TextView) rootView.findViewById(R.id.pressureTextView);
            TextView cVisibility = (TextView) rootView.findViewById(R.id.visibilityTextView);
            TextView cUVIndex = (TextView) rootView.findViewById(R.id.uvIndexTextView);

            int temp = (int) Math.round(forecast.current.temperature());
            int feelsLike = (int) Math.round(forecast.current.apparentTemperature());
            cTemp.setText(getString(R.string.current_conditions_feels_like_desc, temp, feelsLike));

            String direction = Units.directionTo(forecast.current.windBearing());
            long windSpeed = Math.round(forecast.current.windSpeed());

            DLog.d("Main", "current: " + direction + " " + forecast.current.windBearing());
            cWind.setText(getString(R.string.current_conditions_wind_desc,
                            windSpeed,
                            Units.windSpeedUnits(),
                            direction)
            );

            int humidity = (int) Math.round(forecast.current.humidity() * 100);
            int dewPoint = (int) Math.round(forecast.current.dewPoint());
            String dewPointComfort;
            // The rounded dew point is compared against cut-offs converted from Fahrenheit into
            // the current units; for example 60 with fromDegreesF(56) ≤ 60 < fromDegreesF(64)
            // selects bit_muggy.
            if (dewPoint < Units.fromDegreesF(40)) {
                dewPointComfort = getString(R.string.dry);
            } else if (dewPoint < Units.fromDegreesF(56)) {
                dewPointComfort = getString(R.string.nice);
            } else if (dewPoint < Units.fromDegreesF(64)) {
                dewPointComfort = getString(R.string.bit_muggy);
            } else if (dewPoint < Units.fromDegreesF(72)) {
                dewPointComfort = getString(R.string.muggy);
            } else {
                dewPointComfort = getString(R.string.very_muggy);
            }

            cHumidity.setText(getString(R.string.current_conditions_humidity_desc, humidity, dewPoint, dewPointComfort));

            double pressure = forecast.current.pressure();
            // The trend is the pressure in hourlyData[2] minus the current value; current 1013.2
            // and 1013.9 there give 0.7, above 0.5, so rising, while any difference within ±0.5
            // stays steady. An array with fewer than three entries throws and ends binding here.
            double pressureDiff = forecast.hourlyData[2].pressure() - pressure;
            String pressureDir = getString(R.string.steady);
            if (pressureDiff > 0.5) {
                pressureDir = getString(R.string.rising);
            } else if (pressureDiff < -0.5) {
                pressureDir = getString(R.string.falling);
            }

            cPressure.setText(getString(R.string.current_conditions_pressure_desc,
                            Math.round(pressure),
                            Units.pressureUnits(),
                            pressureDir)
            );

            double visibility;
            // A NaN visibility is shown as 0 rather than passed to the format string.
            if (Double.isNaN(forecast.current.visibility())) {
                visibility = 0;
            } else {
                visibility = forecast.current.visibility();
            }

            cVisibility.setText(getString(R.string.current_conditions_visibility_desc,
                    visibility,
                    Units.distanceUnits()));

            int value = (int) Math.round(forecast.current.uvIndex());
            int backgroundResId;
            // The rounded UV index picks the badge colour: 0–2 green, 3–5 yellow, 6–7 orange, 8–10
            // red, 11 and above violet; for example 7.4 rounds to 7 and gets orange.
            if (value < 3) {
                backgroundResId = R.drawable.rounded_corner_green;
            } else if (value < 6) {
                backgroundResId = R.drawable.rounded_corner_yellow;
            } else if (value < 8) {
                backgroundResId = R.drawable.rounded_corner_orange;
            } else if (value < 11) {
                backgroundResId = R.drawable.rounded_corner_red;
            } else {
                backgroundResId = R.drawable.rounded_corner_violet;
            }

            // Locale.US keeps the digits ASCII regardless of the device locale.
            cUVIndex.setText(String.format(Locale.US, " %d ", value));
            cUVIndex.setBackgroundResource(backgroundResId);

        } catch (Exception e) {
            // Any exception from the steps above is reported and logged, not rethrown, so the
            // screen still opens with whatever was already set.
            Crashlytics.logException(e);
            DLog.e("Main", "Current conditions: ", e);
        }

        return rootView;
    }
}
