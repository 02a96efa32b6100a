/*
 * Fills an inflated share card with a location header, a timestamp, and a Timeline built on the
 * next24_timeline view. applyForecast is the only entry point, and it creates a fresh Timeline
 * each time it runs before telling it to show its data.
 */
package net.bravidex.darksky.ui;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;

public class ShareTimelineView extends LinearLayout {
	public ShareTimelineView(Context context) {
		super(context);
		initViews(context);
	}

	public ShareTimelineView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ShareTimelineView(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	@TargetApi(21)
	public ShareTimelineView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	/**
	 * The address is shown as given, and the timestamp is taken at the moment of the call.
	 */
	public void applyForecast(Forecast forecast, String address) {
		((TextView) findViewById(R.id.share_location_header)).setText(address);
		setupTimestampView();

		// A new Timeline wraps the same child view on every call. It is given the forecast first
		// and only then asked to show its data.
		Timeline timeline = new Timeline(getContext(),
				findViewById(R.id.next24_timeline));
		timeline.applyForecast(forecast);
		timeline.showData(true);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.share_timeline, this);
		setBackgroundColor(ContextCompat.getColor(getContext(),
				R.color.ds_background_gray));
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * The timestamp uses the same format as the other share card: the device's time format plus an
	 * "MMM dd, yyyy" date in the default locale.
	 */
	private void setupTimestampView() {
		Date now = new Date(System.currentTimeMillis());
		final Context context = getContext().getApplicationContext();
		DateFormat shortTimeFormat = android.text.format.DateFormat
				.getTimeFormat(context);
		DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
		String timestamp = getResources().getString(R.string.share_timestamp,
				shortTimeFormat.format(now), df.format(now));

		((TextView) findViewById(R.id.share_timestamp)).setText(timestamp);
	}
}
