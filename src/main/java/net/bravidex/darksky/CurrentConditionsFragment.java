/*
 * Fills the current-conditions screen from the forecast and address held in MainActivity's static
 * fields. It formats temperature, wind, humidity, pressure trend, visibility and a colour-coded UV
 * index. All of this runs inside one try block, so any failure is logged and the view is returned
 * with whatever text was already set.
 */
package net.bravidex.darksky;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CurrentConditionsFragment extends Fragment {

	public static final String ARG_SECTION_NUMBER = "section_number";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_current_conditions, container, false);
        Analytics.setScreen("Current Conditions Screen");

        getArguments();

		try {
			// Read at inflate time; a null forecast throws at the first field access below and
			// leaves the value fields with their layout text.
			Forecast forecast = MainActivity.currentForecast;

			// update address
			TextView title = (TextView) rootView.findViewById(R.id.barTitleCurrent);
			title.setTypeface(AvenirText.AvenirNextMedium);
			title.setText(MainActivity.locationTracker.getAddress());

			// current column data
			TextView cTemp = (TextView) rootView.findViewById(R.id.textView65);
			TextView cWind = (TextView) rootView.findViewById(R.id.textView67);
			TextView cHumidity = (TextView) rootView.findViewById(R.id.textView69);
			TextView cPressure = (TextView) rootView.findViewById(R.id.textView71);
			TextView cVisibility = (TextView) rootView.findViewById(R.id.textView73);
			TextView cUVIndex = (TextView) rootView.findViewById(R.id.textView75);
			TextView cTitle1 = (TextView) rootView.findViewById(R.id.textView64);
			TextView cTitle2 = (TextView) rootView.findViewById(R.id.textView66);
			TextView cTitle3 = (TextView) rootView.findViewById(R.id.textView68);
			TextView cTitle4 = (TextView) rootView.findViewById(R.id.textView70);
			TextView cTitle5 = (TextView) rootView.findViewById(R.id.textView72);
			TextView cTitle6 = (TextView) rootView.findViewById(R.id.textView74);
			TextView closeButton = (TextView) rootView.findViewById(R.id.button5);

			// set fonts
			cTitle1.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			cTitle2.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			cTitle3.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			cTitle4.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			cTitle5.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			cTitle6.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			closeButton.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
			cTemp.setTypeface(AvenirText.AvenirNextMedium);
			cWind.setTypeface(AvenirText.AvenirNextMedium);
			cHumidity.setTypeface(AvenirText.AvenirNextMedium);
			cPressure.setTypeface(AvenirText.AvenirNextMedium);
			cVisibility.setTypeface(AvenirText.AvenirNextMedium);
			cUVIndex.setTypeface(AvenirText.AvenirNextMedium);

			// Both temperatures are rounded half up to whole degrees, for example 71.5 and 69.4
			// show as 72° (Feels like 69°).
			int temp = (int) Math.round(forecast.current.temperature());
			int feelsLike = (int) Math.round(forecast.current.apparentTemperature());
			cTemp.setText(temp + "° (Feels like " + feelsLike + "°)");

			String direction = Units.directionTo(forecast.current.windBearing());
			Log.d("Main", "current: " + direction + " " + forecast.current.windBearing());
			cWind.setText((int) Math.round(forecast.current.windSpeed()) + " " +
					Units.windSpeedUnits() + " from the " + direction);

			// Humidity arrives as a 0 to 1 fraction, so 0.634 becomes 63%.
			int humidity = (int) Math.round(forecast.current.humidity() * 100);
			int dewPoint = (int) Math.round(forecast.current.dewPoint());
			String feels;
			// The thresholds are checked in ascending order, so the first one the rounded dew
			// point falls below picks the label, and a value at or above the last one gives very
			// muggy.
			if(dewPoint < Units.fromDegreesF(40.0))
				feels = "dry";
			else if(dewPoint < Units.fromDegreesF(56.0))
				feels = "nice";
			else if(dewPoint < Units.fromDegreesF(64.0))
				feels = "a bit muggy";
			else if(dewPoint < Units.fromDegreesF(72.0))
				feels = "muggy";
			else feels = "very muggy";
			cHumidity.setText(humidity + "% · Dew Pt " + dewPoint + "° · Feels " + feels);

			double pressure = forecast.current.pressure();
			// The trend compares now with the hourly entry at index 2, so hourlyData needs at
			// least three entries or the catch takes over; only a change beyond ±0.5 counts, for
			// example 1013.2 to 1013.9 is +0.7 and reads rising, while exactly 0.5 stays steady.
			double pressureNext = forecast.hourlyData[2].pressure();
			double pressureDiff = pressureNext - pressure;
			String pressureDir = "steady";
			if (pressureDiff > 0.5) {
				pressureDir = "rising";
			} else if (pressureDiff < -0.5) {
				pressureDir = "falling";
			}
			cPressure.setText("Pressure: " + (Math.round(pressure)) + " " +
					Units.pressureUnits() + " and " + pressureDir);

			// Visibility keeps one decimal place, for example 9.96 shows as 10.0.
			cVisibility.setText(String.format("%.1f %s", forecast.current.visibility(), Units.distanceUnits()));

			Resources r = rootView.getResources();
			// The UV index is rounded before bucketing: 0–2 green, 3–5 yellow, 6–7 orange, 8–10
			// red, and 11 or more violet; for example 5.6 rounds to 6 and shows orange.
			int value = (int) Math.round(forecast.current.uvIndex());
			Drawable color;
			if (value < 3) {
				color = r.getDrawable(R.drawable.rounded_corner_green);
			} else if (value < 6) {
				color = r.getDrawable(R.drawable.rounded_corner_yellow);
			} else if (value < 8) {
				color = r.getDrawable(R.drawable.rounded_corner_orange);
			} else if (value < 11) {
				color = r.getDrawable(R.drawable.rounded_corner_red);
			} else {
				color = r.getDrawable(R.drawable.rounded_corner_violet);
			}
			cUVIndex.setText(String.format(" %d ", value));
			cUVIndex.setBackground(color);
		} catch(Exception e) {
			Log.e("Main","Current conditions: " + e.toString());
		}

        return rootView;
    }
}
