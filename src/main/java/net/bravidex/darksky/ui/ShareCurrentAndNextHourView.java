/*
 * Fills an inflated share card with a forecast: location header, a timestamp, today's high and
 * low, the current summary and temperature, an optional feels-like line, an optional alert, and
 * the next-hour section. applyForecast is the single entry point; it writes the address and then
 * runs one setup step per section. The next-hour section appears only when the app-wide subscribed
 * flag is set, and then shows either a graph or a header depending on the caller's flag.
 */
package net.bravidex.darksky.ui;

import net.bravidex.darksky.CurvedTextView;

import app.util.AppResources;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Alert;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.util.DarkSkyUtil;
import net.bravidex.darksky.Units;

public class ShareCurrentAndNextHourView extends LinearLayout {
	/**
	 * Every constructor runs initViews, so the child views exist before applyForecast looks them
	 * up.
	 */
	public ShareCurrentAndNextHourView(Context context) {
		super(context);
		initViews(context);
	}

	public ShareCurrentAndNextHourView(Context context,
			@Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ShareCurrentAndNextHourView(Context context,
			@Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	@TargetApi(21)
	public ShareCurrentAndNextHourView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	public void applyForecast(Forecast forecast, String address,
			boolean showNextHourGraph) {
		((TextView) findViewById(R.id.share_location_header)).setText(address);

		setupTimestampView();
		setupHighLowViews(forecast);
		setupCurrentConditionViews(forecast);
		setupFeelsLikeView(forecast);
		setupAlertView(forecast);
		setupNextHourViews(forecast, showNextHourGraph);
	}

	private void initViews(Context context) {
		// Passing this as the root attaches the layout's views directly to this LinearLayout.
		inflate(context, R.layout.share_current_and_next_hour, this);
		setBackgroundColor(ContextCompat.getColor(getContext(),
				R.color.ds_background_gray));
		setOrientation(LinearLayout.VERTICAL);
	}

	private void setupTimestampView() {
		Date now = new Date(System.currentTimeMillis());
		// The date uses the default locale's month names, while the time follows the device's
		// time-format setting through getTimeFormat.
		DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

		final Context context = getContext().getApplicationContext();
		DateFormat shortTimeFormat = android.text.format.DateFormat
				.getTimeFormat(context);
		String timestamp = getResources().getString(R.string.share_timestamp,
				shortTimeFormat.format(now), df.format(now));

		((TextView) findViewById(R.id.share_timestamp)).setText(timestamp);
	}

	private void setupCurrentConditionViews(Forecast forecast) {
		// The curved header receives its typeface here, at fill time, rather than at inflation.
		CurvedTextView curvedHeader = ((CurvedTextView) findViewById(R.id.ring_curved_text));
		curvedHeader.setTypeface(AppResources.getTypeface(getContext(), 36));
		curvedHeader.setText(forecast.current.summary);

		((TextView) findViewById(R.id.ring_current_temp)).setText(String
				.valueOf(Math.round(forecast.current.temperature)));
		((TextView) findViewById(R.id.ring_current_temp_desc)).setText(getResources()
				.getString(R.string.day_summary_circle_and,
						forecast.temperatureFallRise()));
	}

	private void setupHighLowViews(Forecast forecast) {
		String lowTemp = Forecast.temperatureString(forecast.temperatureLow());
		String highTemp = Forecast
				.temperatureString(forecast.temperatureHigh());

		String leftTempDesc;
		String leftTempText;
		String rightTempDesc;
		String rightTempText;
		// Before sunset, the left pair shows the low and the right pair the high. After sunset
		// they swap, so the views with low in their ids show the high under the today label.
		if (forecast.beforeSunset()) {
			leftTempDesc = getResources().getString(R.string.lowLabel);
			leftTempText = lowTemp;
			rightTempDesc = getResources().getString(R.string.highLabel);
			rightTempText = highTemp;
		} else {
			leftTempDesc = getResources().getString(R.string.todayLabel);
			leftTempText = highTemp;
			rightTempDesc = getResources().getString(R.string.tonightLabel);
			rightTempText = lowTemp;
		}
		((TextView) findViewById(R.id.low_temp_text)).setText(leftTempText);
		((TextView) findViewById(R.id.low_temp_text_desc)).setText(leftTempDesc);
		((TextView) findViewById(R.id.high_temp_text)).setText(rightTempText);
		((TextView) findViewById(R.id.high_temp_desc)).setText(rightTempDesc);
	}

	private void setupFeelsLikeView(Forecast forecast) {
		TextView feelsShowTemp = (TextView) findViewById(R.id.share_current_feels_like);
		final double temp = forecast.current.temperature;
		final double apparentTemp = forecast.current.apparentTemperature;
		// The threshold is whatever Units.fromDeltaDegreesF returns for 5.
		final double significantTempDelta = Units.fromDeltaDegreesF(5);

		// With a threshold of 5, an actual 70 and an apparent 76 differ by 6, so the line reads
		// "Feels like 76°". Smaller gaps hide the view.
		if (Math.abs((apparentTemp - temp)) > significantTempDelta) {
			String s = "Feels like " + Math.round(apparentTemp) + "\u00b0";
			feelsShowTemp.setText(s);
			feelsShowTemp.setVisibility(View.VISIBLE);
		} else {
			feelsShowTemp.setVisibility(View.GONE);
		}
	}

	private void setupAlertView(Forecast forecast) {
		TextView warning = (TextView) findViewById(R.id.share_current_alert);

		Alert alert = forecast.getImportantAlert();
		// A null from getImportantAlert hides the line; otherwise its title is placed into the
		// alert string resource.
		if (alert == null) {
			warning.setVisibility(View.GONE);
		} else {
			warning.setText(getResources().getString(
					R.string.day_summary_alert, alert.title()));
			warning.setVisibility(View.VISIBLE);
		}
	}

	private void setupNextHourViews(Forecast forecast, boolean showNextHourGraph) {
		// When the subscribed flag is false, all three next-hour views are hidden, whatever
		// showNextHourGraph says.
		if (DarkSkyApp.subscribed) {
			TextView nextHourSummary = (TextView) findViewById(R.id.share_next_hour_summary);
			nextHourSummary.setText(DarkSkyUtil
					.deOrphan(forecast.nextHourText()));
			nextHourSummary.setVisibility(View.VISIBLE);

			if (showNextHourGraph) {
				// The graph and the header are never visible together; the graph takes the
				// header's place.
				findViewById(R.id.share_next_hour_header).setVisibility(View.GONE);
				findViewById(R.id.share_next_hour_graph).setVisibility(View.VISIBLE);
				((NextHourGraphView) findViewById(R.id.share_next_hour_graph))
						.applyForecast(forecast, false);
			} else {
				findViewById(R.id.share_next_hour_header).setVisibility(View.VISIBLE);
				findViewById(R.id.share_next_hour_graph).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.share_next_hour_header).setVisibility(View.GONE);
			findViewById(R.id.share_next_hour_graph).setVisibility(View.GONE);
			findViewById(R.id.share_next_hour_summary).setVisibility(View.GONE);
		}
	}
}
