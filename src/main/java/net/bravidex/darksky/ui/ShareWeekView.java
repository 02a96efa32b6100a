/*
 * Builds a shareable week-forecast card: a vertical layout with a location header, a timestamp and
 * seven day rows. Each constructor inflates the share_week layout first, so applyForecast can then
 * find every child by id. applyForecast scans days 0 to 6 for the week's lowest and highest
 * temperatures and hands both bounds to updateSummaryData for each row. Every bar is therefore
 * drawn on one shared scale. Bar pixel sizes come from the row's measured width, so the view must
 * be measured before applyForecast runs.
 */
package net.bravidex.darksky.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.R;
import app.data.forecast.DataPoint;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.util.DarkSkyUtil;

public class ShareWeekView extends LinearLayout {
    /**
     * Each constructor calls super and then initViews, so the child views exist before any lookup
     * by id.
     */
    public ShareWeekView(Context context) {
        super(context);
        initViews(context);
    }

    public ShareWeekView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ShareWeekView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * LinearLayout's four-argument super constructor exists only from Lollipop, hence the target
     * API.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareWeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Reads dailyData[0] through dailyData[6] directly, so the forecast must hold at least seven
     * days; the address string is shown unchanged.
     */
    public void applyForecast(Forecast forecast, String address) {
        ((TextView) findViewById(R.id.share_location_header)).setText(address);
        setupTimestampView();

        // Calculate the temperature scale of the week
        double weekLow = forecast.dailyData[0].temperatureMin;
        double weekHigh = forecast.dailyData[0].temperatureMax;
        for (int i = 1; i < 7; ++i) {
            double dayLow = forecast.dailyData[i].temperatureMin;
            double dayHigh = forecast.dailyData[i].temperatureMax;
            weekLow = Math.min(weekLow, dayLow);
            weekHigh = Math.max(weekHigh, dayHigh);
        }

        // All rows get the same weekLow and weekHigh, so their bars line up on one temperature
        // axis.
        updateSummaryData(findViewById(R.id.week_day0), forecast.dailyData[0], forecast.timezone(), weekLow, weekHigh);
        updateSummaryData(findViewById(R.id.week_day1), forecast.dailyData[1], forecast.timezone(), weekLow, weekHigh);
        updateSummaryData(findViewById(R.id.week_day2), forecast.dailyData[2], forecast.timezone(), weekLow, weekHigh);
        updateSummaryData(findViewById(R.id.week_day3), forecast.dailyData[3], forecast.timezone(), weekLow, weekHigh);
        updateSummaryData(findViewById(R.id.week_day4), forecast.dailyData[4], forecast.timezone(), weekLow, weekHigh);
        updateSummaryData(findViewById(R.id.week_day5), forecast.dailyData[5], forecast.timezone(), weekLow, weekHigh);
        updateSummaryData(findViewById(R.id.week_day6), forecast.dailyData[6], forecast.timezone(), weekLow, weekHigh);
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches share_week's children to this view, which is
        // where the later findViewById calls look.
        inflate(context, R.layout.share_week, this);

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ds_background_gray));
        setOrientation(LinearLayout.VERTICAL);
    }

    private void setupTimestampView() {
        Date now = new Date(System.currentTimeMillis());
        // The time follows the system's 12- or 24-hour setting, while the date uses a fixed
        // pattern with month names from the default locale.
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());
        java.text.DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        // The share_timestamp resource takes the formatted time as its first argument and the date
        // as its second.
        String timestamp = getResources().getString(R.string.share_timestamp, timeFormat.format(now), dateFormat.format(now));
        ((TextView) findViewById(R.id.share_timestamp)).setText(timestamp);
    }

    private void updateSummaryData(View view, DataPoint data, String timezone, double weekLow, double weekHigh) {

        TextView dLow = (TextView) view.findViewById(R.id.weekdayLow);
        TextView dHigh = (TextView) view.findViewById(R.id.weekdayHigh);
        View bar = view.findViewById(R.id.weekdayBar);

        ImageView dCon = (ImageView) view.findViewById(R.id.imageView2);
        // Icon strings that getIconResource does not know fall back to the fog drawable.
        dCon.setBackgroundResource(DarkSkyUtil.getIconResource(data.icon));

        TextView lblListHeader = (TextView) view.findViewById(R.id.weekdayLabel);
        lblListHeader.setText(DarkSkyUtil.getDayOfWeekString(data.getDate(), timezone));

        // Precipitation probability
        TextView dPrecipProb = (TextView) view.findViewById(R.id.weekdayPrecip);
        // The probability in the range 0 to 1 becomes a whole percent: 0.094 rounds to 9 and is
        // hidden, while 0.095 rounds to 10 and is shown. VISIBLE is set again in the else branch,
        // so a later call can bring back a label that an earlier call hid.
        int prob = (int) Math.round(100 * data.precipProbability);
        if (prob < 10) {
            dPrecipProb.setVisibility(View.GONE);
        } else {
            dPrecipProb.setText(getResources().getString(R.string.precip_prob, prob));
            dPrecipProb.setVisibility(View.VISIBLE);
        }

        double dayLow = data.temperatureMin;
        double dayHigh = data.temperatureMax;

        dLow.setText(Forecast.temperatureString(dayLow));
        dHigh.setText(Forecast.temperatureString(dayHigh));

        // Determine where to draw the box

        final LinearLayout barGroup = (LinearLayout) view.findViewById(R.id.dayBarGroup);
        // The usable track is the group's measured width minus 80 dp. getMeasuredWidth stays 0
        // until a measure pass, so calling this before layout yields wrong sizes.
        double barRange = barGroup.getMeasuredWidth() - DarkSkyUtil.dpToPx(getContext(), 80);
        double weekRange = (weekHigh - weekLow);
        // Day bounds become fractions of the week range. With weekLow 35, weekHigh 70, a day of 42
        // to 56 and barRange 700, barLow is 0.2, barHigh is 0.6, start is 140, end is 420 and the
        // width is 280.
        double barLow = (dayLow - weekLow)/weekRange;
        double barHigh = (dayHigh - weekLow)/weekRange;
        double barStart = barRange * barLow;
        double barEnd = barRange * barHigh;
        double barSize = barEnd - barStart;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
        // The width is rounded to whole pixels and written back, because changing the params
        // object alone does not trigger a relayout.
        params.width = (int) Math.round(barSize);
        bar.setLayoutParams(params);

        // Shifting the whole group by barStart places the bar's left edge at the day's low
        // temperature.
        barGroup.setTranslationX((float) barStart);
    }
}
