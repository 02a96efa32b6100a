package net.bravidex.darksky;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Timeline {

    private static final String TAG = "Timeline";
    private static final int TIME_MARGIN_DP = 40;  // the space to the right of the time labels
    private static final int DATA_MARGIN_DP = 18;  // the space to the right of the data column
    private static final int ARROW_WIDTH_DP = 16;  // width/height of the wind direction arrow images
    private static final int buttonDefaultColor = Color.parseColor("#ff4a81ff");
    private static final int buttonSelectedColor = Color.parseColor("#ff000000");
    public static final int HOURS = 24;
    public Forecast forecast;
    public View view;
    public Context context;
    private int timeInterval = 2;   // number of hours per row in the table
    private int nTimes = HOURS / timeInterval;
    private TextView[] timeViews = new TextView[nTimes];
    private TextView[] dataViews = new TextView[nTimes];
    private ImageView[] arrowViews = new ImageView[nTimes];
    private boolean isCurrent = false;
    LinearLayout dataLayout, arrowLayout, timeLayout, skycondLayout;
    ImageView stripeView, caretView;
    private TextView temp, precip, wind, humidity, uv;
    public Drawable green, orange, red, violet, yellow;
    private TextView selectedButton;

    public static final int CLEAR = 0;
    public static final int PARTLY_CLOUDY = 1;
    public static final int MOSTLY_CLOUDY = 2;
    public static final int OVERCAST = 3;
    public static final int LIGHT_RAIN = 4;
    public static final int RAIN = 5;
    public static final int LIGHT_SNOW = 6;
    public static final int SNOW = 7;
    public static final int UNKNOWN = 8;
    public static final String skyConditions[] = {
            "Clear",
            "Partly Cloudy",
            "Mostly Cloudy",
            "Overcast",
            "Light Rain",
            "Rain",
            "Light Snow",
            "Snow",
            "Unknown",
    };
    // ARGB stripe colors indexed by sky condition
    public static int [] skyStripeColors = {
             469768755, // clear
             855644698, // partly cloudy
            1409292851, // mostly cloudy
            2130713139, // overcast
            -867982869, // light rain
            -650739011, // rain
            -867982869, // light snow
            -650739011, // snow
            -867982869,
            -650739011,
            -863993856,
    };

    public Timeline(Context context, View view) {
        this.context = context;
        this.view = view;
        initialize();
    }
    public Timeline(Context context, View view, Forecast forecast) {
        this.context = context;
        this.view = view;
        initialize();
        applyForecast(forecast);
    }

    private void initialize() {
        timeLayout = (LinearLayout) view.findViewById(R.id.tl_time);
        dataLayout = (LinearLayout) view.findViewById(R.id.tl_data);
        arrowLayout = (LinearLayout) view.findViewById(R.id.tl_arrow);
        stripeView = (ImageView) view.findViewById(R.id.tl_stripe);
        caretView = (ImageView) view.findViewById(R.id.tl_caret);
        skycondLayout = (LinearLayout) view.findViewById(R.id.tl_skycond);
        timeLayout.removeAllViews();
        dataLayout.removeAllViews();
        arrowLayout.removeAllViews();
        // set parameters for the time labels column
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        timeParams.setMargins(0, 0, dpToPx(TIME_MARGIN_DP), 0);
        // set parameters for the data column
        LinearLayout.LayoutParams dataParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        dataParams.gravity = 5;  // right justify
        LinearLayout.LayoutParams dataSpaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // set parameters for the wind direction arrow column
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dpToPx(ARROW_WIDTH_DP),
                dpToPx(ARROW_WIDTH_DP), 0.0f);
        arrowParams.setMargins(0, dpToPx(3),0,0);
        LinearLayout.LayoutParams arrowSpaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        dataParams.gravity = 5;  // right justify

        // make and add text views, arrow images and fillers to the columns
        for (int i = 0; i < nTimes; i++) {
            // Each of the 12 rows adds a text view followed by a weight-1 filler to the data and
            // arrow columns. The fillers spread the rows to line up with the time column.
            AvenirText time = makeAvenirText(32, 5);
            timeLayout.addView(time, timeParams);
            timeViews[i] = time;
            AvenirText data = makeAvenirText(32, 5);
            dataLayout.addView(data, dataParams);
            dataViews[i] = data;
            ImageView arrow = new ImageView(context);
            arrow.setBackgroundResource(R.drawable.arrow);
            arrowLayout.addView(arrow, arrowParams);
            arrowViews[i] = arrow;
            View dataFill = new View(context);
            dataLayout.addView(dataFill, dataSpaceParams);
            View arrowFill = new View(context);
            arrowLayout.addView(arrowFill, arrowSpaceParams);
        }


        precip = (TextView) view.findViewById(R.id.tl_precip);
        initButton(precip);
        temp = (TextView) view.findViewById(R.id.tl_temp);
        initButton(temp);
        wind = (TextView) view.findViewById(R.id.tl_wind);
        initButton(wind);
        humidity = (TextView) view.findViewById(R.id.tl_humidity);
        initButton(humidity);
        uv = (TextView) view.findViewById(R.id.tl_uv);
        initButton(uv);

        Resources resources = view.getResources();
        green = resources.getDrawable(R.drawable.rounded_corner_green);
        orange = resources.getDrawable(R.drawable.rounded_corner_orange);
        red = resources.getDrawable(R.drawable.rounded_corner_red);
        violet = resources.getDrawable(R.drawable.rounded_corner_violet);
        yellow = resources.getDrawable(R.drawable.rounded_corner_yellow);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uv.setBackground(resources.getDrawable(R.drawable.ripple_rounded_rectangle));
            temp.setBackground(resources.getDrawable(R.drawable.ripple_rounded_rectangle));
            humidity.setBackground(resources.getDrawable(R.drawable.ripple_rounded_rectangle));
            wind.setBackground(resources.getDrawable(R.drawable.ripple_rounded_rectangle));
            precip.setBackground(resources.getDrawable(R.drawable.ripple_rounded_rectangle));
        }

        stripeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero width or height means the view has not been laid out yet, so there is
                // nothing to draw.
                if (top == bottom || left == right) {  // view not rendered yet
                    return;
                }
                // Redraw only when the bounds actually changed. This runs applyForecast again,
                // which posts showData, so the stripe bitmap matches the new size.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    if (forecast != null)
                        applyForecast(forecast);
                }
            }
        });
    }

    /**
     * Set the height of the timeline
     *
     * @param height number of pixels to set the height
     */
    public void setHeight(int height) {
        if (view.getLayoutParams() != null)
            view.getLayoutParams().height = height;
    }

    /**
     * Show the timeline for the specified Forecast object
     *
     * @param forecast object containing the forecast
     */
    public void applyForecast(Forecast forecast) {
        this.forecast = forecast;
        // More than one day of daily data is taken to mean a current forecast. In that case the
        // first row reads "Now" and hour 0 can be overridden by the next-hour precip check.
        isCurrent = (forecast.dailyData.length > 1);
        // Drawing is deferred with post so it runs on the UI thread after layout. Before layout,
        // the stripe and caret views report zero size and drawStripe and drawSkyConditions return
        // early.
        view.post(new Runnable() {
            @Override
            public void run() {
                showData();
            }
        });
    }

    /**
     * Update all elements of the timeline
     */
    public void showData() {
        int skyIndex[] = new int[HOURS];
        String skyString[] = new String[HOURS];
        // in this loop, hour corresponds to the timeline and to the hourlyData array
        for (int hour = 0, t = 0; hour < HOURS; hour++) {
            // get the forecast data for the current hour
            Forecast.DataPoint hd = forecast.hourlyData[hour];
            // code for time on left
            if (hour % timeInterval == 0) {
                int hh = forecast.hourlyData[hour].getHour();
                String timeLabel = ((hour == 0) && isCurrent) ? "Now" : timeLabel(hh);
                timeViews[t++].setText(timeLabel);
            }
            int si = skyConditionIndex(hd);
            skyIndex[hour] = si;
            String sk = hd.summary();
            // Any parenthesised suffix is cut off along with the character before it, normally a
            // space. For example, "Rain (light)" becomes "Rain". A '(' at index 0 is left in
            // place.
            int ip = sk.indexOf('(');
            if (ip > 0)
                sk = sk.substring(0, ip - 1);
            skyString[hour] = sk;
        }
        showSkyConditions(skyIndex, skyString);

        updateSunset();
        updateSnow();

        // show the selected parameter on the right or use default
        if (selectedButton == null)
            showTemperature();
        else
            refreshButton(selectedButton);
    }

    private String timeLabel(int hh) {
        return (hh == 0) ? "Midnight" : (hh == 12) ? "Noon" : (hh < 12) ? (hh + " am") : (hh - 12) + " pm";
    }

    /**
     * Make a text View with the specified font and gravity
     *
     * @param font font code passed to AvenirText.setFont
     * @param gravity the Gravity.constant such as Gravity.CENTER_VERTICAL
     * @return the text View
     */
    private AvenirText makeAvenirText(int font, int gravity) {
        AvenirText tv = new AvenirText(context);
        tv.setFont(font);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv.setGravity(gravity);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    // return the sky condition index for the given hourly data point
    private int skyConditionIndex(Forecast.DataPoint hd) {
        int si = 0;// = CLEAR
        try {
            double precipProbability = hd.precipProbability();
            String precipType = (hd.precipType() != null) ? hd.precipType() : "rain";
            double cloudCover = hd.cloudCover();
            String icon = hd.icon();
            // Precipitation counts when its probability is over 25% or the icon is rain, snow or
            // sleet. When no precip type is given, rain is assumed.
            boolean hasprecip = (precipProbability > 0.25) || icon.equals("rain") || icon.equals("snow") || icon.equals("sleet");
            int range = hd.visualPrecipRange();
            if (hasprecip) {
                boolean issnow = (precipType.equals("snow") || precipType.equals("sleet"));
                // A visualPrecipRange of 2 or less is drawn as light rain or light snow.
                if (range <= 2)
                    si = issnow ? LIGHT_SNOW : LIGHT_RAIN;
                else
                    si = issnow ? SNOW : RAIN;
            } else {
                // Cloud cover thresholds: below 0.25 is clear, below 0.59375 is partly cloudy,
                // below 0.9375 is mostly cloudy, and anything else is overcast.
                si = (cloudCover < 0.25) ? CLEAR : (cloudCover < .59375) ? PARTLY_CLOUDY : (cloudCover < .9375) ? MOSTLY_CLOUDY : OVERCAST;
            }
        } catch (Exception e) {
            Log.e(TAG, "skyConditionIndex " + e.toString());
            si = CLEAR;
        }
        return si;
    }

    // sky condition and precip data to show
    class SkyCondLabel {
        public float hour;
        public int skyIndex;
        public String text;

        SkyCondLabel(float fhour, int ski, String str) {
            hour = fhour;
            skyIndex = ski;
            text = str;
        }
    }
    // Draw the colored hourly bands of the sky condition stripe
    private void drawStripe(int[] skyi) {
        float density = MainActivity.density;
        int h = stripeView.getHeight(), w = stripeView.getWidth();
        if (w <= 0 || h <= 0)
            return;
        // Each hour gets h / 24 pixels of the stripe height. The division is done in float so that
        // the fractional part is not lost.
        float hour_height = h / (float) HOURS;

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(0xf6, 0xf6, 0xf6));
        // make rounded corner clipping path for the bitmap
        Path clipPath = new Path();
        final float roundF = 10F * density; // 10 dip
        clipPath.arcTo(new RectF(0, 0, roundF, roundF), 180, 90, true);
        clipPath.lineTo(w - roundF, 0);
        clipPath.arcTo(new RectF(w - roundF, 0, w, roundF), 270, 90, false);
        clipPath.lineTo(w, h - roundF);
        clipPath.arcTo(new RectF(w - roundF, h - roundF, w, h), 0, 90, false);
        clipPath.lineTo(roundF, h);
        clipPath.arcTo(new RectF(0, h - roundF, roundF, h), 90, 90, false);
        clipPath.lineTo(0, roundF);
        canvas.clipPath(clipPath);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        int ii, i0 = 0, i1 = 0;
        for (int ih = 0; ih < HOURS; ih++) {
            // The band edges are rounded from the running hour height rather than adding a fixed
            // integer height each time. This stops rounding errors from piling up, so the last
            // band ends exactly at h.
            i1 = Math.round(hour_height * (ih + 1));
            ii = ih;
            Path path = new Path();
            path.moveTo(0, i0);
            path.lineTo(0, i1);
            path.lineTo(w, i1);
            path.lineTo(w, i0);
            path.lineTo(0, i0);
            // skyi values index skyStripeColors and must lie in 0..10.
            paint.setColor(skyStripeColors[skyi[ii]]);
            canvas.drawPath(path, paint);
            i0 = i1;
        }

        Drawable stripeD = new BitmapDrawable(stripeView.getResources(), bm);
        stripeView.setImageDrawable(stripeD);
    }


    // Draw colored triangles on the caret view and add the list of labels beside them
    private void drawSkyConditions(List<SkyCondLabel> labels) {
        float density = MainActivity.density;
        float h = caretView.getHeight(), w = caretView.getWidth();
        if (w <= 0 || h <= 0)
            return;
        skycondLayout.removeAllViews(); // clear previous set
        float hour_height = h / (float) HOURS;

        Bitmap bm = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(0xf6, 0xf6, 0xf6));

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        int y0 = 0;
        for (SkyCondLabel label : labels) {
            // the isosceles triangle pointing at the colored stripe
            Path path = new Path();
            // The triangle tip points at the middle of the label's hour band. For example, with h
            // = 480 px each hour is 20 px, so hour 2 gives y = 50.
            float y = hour_height * (label.hour + 0.5f);
            path.moveTo(w, y);
            path.lineTo(0, y + w / 2);
            path.lineTo(0, y - w / 2);
            path.lineTo(w, y);
            paint.setColor(skyStripeColors[label.skyIndex]);
            canvas.drawPath(path, paint);
            // the text label centered on the triangle
            int boxh = (int) (40 * density);
            // Each label box is 40 dp tall and centred on its triangle. The top margin is measured
            // from the bottom of the previous box, because the boxes stack in a vertical
            // LinearLayout. Labels closer together than a box height give a negative margin.
            int y1 = (int) y - boxh / 2;
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, boxh, 0);
            boxParams.setMargins(0, y1 - y0, 0,0);
            AvenirText boxText = makeAvenirText(3, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            skycondLayout.addView(boxText, boxParams);
            boxText.setText(label.text);
            y0 = y1+boxh;
        }

        Drawable caretD = new BitmapDrawable(caretView.getResources(), bm);
        caretView.setImageDrawable(caretD);
    }

    /**
     * Draw the sky conditions stripe for the specified arrays of sky condition data
     *
     * @param skyi array with sky index values (0 = clear 1 = partly cloudy, etc., see Timeline.skyConditions[])
     * @param skys array with sky condition strings such as "Clear" or "Mostly Cloudy" for every hour of the day
     */
    public void showSkyConditions(int[] skyi, String[] skys) {
        drawStripe(skyi);

        List<SkyCondLabel> skycond = new LinkedList<>();

        // consolidate successive hours with the same sky index into groups
        // use the hourly text if it is common to the group, otherwise the generic condition
        int start = 0;
        int ski = skyi[start];
        double precip = 0;
        // One flag per sky index 0..8 (CLEAR..UNKNOWN), recording which conditions already have a
        // label.
        boolean[] skii = new boolean[9];
        // for each hour of the day add a label with the consolidated sky condition
        for (int hour = 0; hour < HOURS; hour++) {
            int skim = skyi[hour];
            double p = 0;
            try {
                p = 100 * forecast.hourlyData[hour].precipProbability();
                // When current conditions are shown and precipitation is due within the next hour,
                // the first hour reports 100% whatever its probability says.
                if (isCurrent && hour == 0 && forecast.isNextHourPrecip())
                    p = 100.0;
            } catch (Exception e) {
                Log.e(TAG, "precip: " + e.toString());
            }
            // The last hour always closes the current group, even when its condition matches. Its
            // precip is folded in before the label text is built, because the running-maximum
            // update below the block runs too late for the final group.
            if (skim != ski || (hour == HOURS - 1)) {// if cond changes or last hour then end this group
                int end;
                if (hour == HOURS - 1) { // end of last group
                    end = hour;
                    if (p > precip)
                        precip = p;
                } else
                    end = hour - 1; // end of prev group
                int nh = end - start + 1; // number of hours in this group
                // A first group of four or more hours is centred at hour 2 rather than its
                // midpoint, so a long opening group gets its label near the top. For example,
                // hours 0-9 put the label at hour 2, not 4.5.
                float center = (start == 0 && nh >= 4) ? 2 : (start + end) / 2f;
                // if conditions vary use generic (Timeline.skyConditions[ski])
                String cond = skys[start];
                for (int i = start + 1; i <= end; i++) {
                    if (!cond.equals(skys[i])) {
                        cond = skyConditions[ski];
                        break;
                    }
                }
                // include max precip probability as a watch out
                if (precip > 5) {  // only show if it's more than 5
                    cond += " (" + Math.round(precip) + "%)";
                }
                // add a label if the group is at least 2 hours and its condition not yet shown, or at least 4 hours
                if ((nh >= 2 && !skii[ski]) || nh >= 4) {
                    skycond.add(new SkyCondLabel(center, ski, cond));
                    skii[ski] = true;
                }
                // start a new group
                start = hour;
                ski = skyi[hour];
                precip = 0;
            }
            // track the max precip probability of the current group
            if (p > precip)
                precip = p;  // max precip probability percent
        }
        drawSkyConditions(skycond);
    }

    public void updateSnow() {
        double[] range = forecast.snowAccumulationRange();
        TextView snowV = ((TextView) view.findViewById(R.id.tl_snow));
        if (range == null) {
            snowV.setVisibility(View.GONE);
        } else {
            // The low end is clamped at zero. When it rounds to 0, the text reads "less than 1" in
            // place of a range.
            int low = Math.max( (int) Math.round(range[0]), 0);
            int high = (int) Math.round(range[1]);
            String punits = Units.precipUnits();
            String snow = "Snow: ";
            if (low == 0) {
                snow += "less than 1 ";
                snow += (punits=="cm") ? "cm" : "inch";
            } else {
                snow += low + " - " + high + " " + punits;
            }
            snowV.setText(snow);
            snowV.setVisibility(View.VISIBLE);
        }
    }

    public void updateSunset() {
        TextView sunV = (TextView) view.findViewById(R.id.tl_sun);
        int ndaily = forecast.dailyData.length;
        long now = new Date().getTime();
        long sunsetTime = forecast.dailyData[0].sunsetTime();
        long sunriseTime = forecast.dailyData[0].sunriseTime();
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone(forecast.timezone()));
        String sunsetText = formatter.format(new Date(sunsetTime));
        // Once today's sunset has passed, the next sunrise comes from tomorrow's entry when there
        // is one.
        if (now > sunsetTime && ndaily > 1)
            sunriseTime = forecast.dailyData[1].sunriseTime();
        String sunriseText = formatter.format(new Date(sunriseTime));
        String currSun = "Sunrise " + sunriseText + "; Sunset " + sunsetText;
        // The checks run in priority order: within 5 minutes of sunrise or sunset, within 30
        // minutes after either, during daylight, and then within 12 hours before sunrise. If none
        // match, both times are shown.
        if (Math.abs(now-sunriseTime) < 300000) {
            currSun = "Sun is rising (" + sunriseText + ")";
        } else if (Math.abs(now-sunsetTime) < 300000) {
            currSun = "Sun is setting (" + sunsetText + ")";
        } else if (now > sunriseTime && (now - sunriseTime) < 1800000) {
            currSun = "Sun rose " + timeUntilString(sunriseTime, now) + " ago (" + sunriseText + ")";
        } else if (now > sunsetTime && (now - sunsetTime) < 1800000) {
            currSun = "Sun set " + timeUntilString(sunsetTime, now) + " ago (" + sunsetText + ")";
        } else if (now > sunriseTime && now < sunsetTime) {
            currSun = "Sunset in " + timeUntilString(now, sunsetTime) + " (" + sunsetText + ")";
        } else if (now < sunriseTime && (sunriseTime - now) < 43200000) {
            currSun = "Sunrise in " + timeUntilString(now, sunriseTime) + " (" + sunriseText + ")";
        }
        sunV.setText(currSun);
    }

    // describe the time between two instants in minutes or quarter hours
    private String timeUntilString(long start, long end) {
        // Integer division truncates toward zero. An interval under two minutes reads
        // "momentarily".
        long minutes = (end - start) / 60000;
        long hours = minutes / 60;
        long partial = minutes % 60;
        String text;
        if (hours == 0) {
            text = (minutes > 1) ? minutes + " minutes" : "momentarily";
        } else {
            String fraction = "";
            // Leftover minutes round to the nearest quarter hour, and over 52 rolls up to the next
            // hour. For example, 95 minutes gives 1 hour with a remainder of 35, shown as "1½
            // hours".
            if (partial > 7 && partial <= 22)
                fraction = "\u00BC";
            else if (partial > 22 && partial <= 37)
                fraction = "\u00BD";
            else if (partial > 37 && partial <= 52)
                fraction = "\u00BE";
            else if (partial > 52)
                hours++;
            text = hours + fraction + " hour";
            // Because of that roll-up, 53 to 59 minutes show as "1 hour".
            if (hours > 1)
                text += "s";
        }
        return text;
    }


    /**
     * Fade in the timeline view
     */
    public void fadeInDay() {
        // reset animation: hide the view before fading in
        ObjectAnimator rfade0 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        rfade0.setRepeatCount(0);
        rfade0.setDuration(0);
        rfade0.start();
        // fade in
        ObjectAnimator rfade = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        rfade.setRepeatCount(0);
        rfade.setDuration(800);
        rfade.setStartDelay(0);
        rfade.start();
    }

    /**
     * Animate the time labels and fade in or out on the data labels
     * according to whether showing wind or not
     *
     * @param v view to operate on
     * @param windy true to shift the time labels for the wind direction arrows, false for other data
     */
    private void animate(View v, boolean windy) {
        List<Animator> animations = new ArrayList<>();
        int dt = 20;
        int d = 200;
        for (int i = 0; i < nTimes; i++) {
            // Rows are walked bottom to top with a 20 ms stagger. The second step is delayed by
            // 300 ms plus (HOURS - 1 - i) * 20 ms, so the slide back starts only after the slide
            // out.
            ObjectAnimator anim = ObjectAnimator.ofFloat(timeViews[nTimes - 1 - i], "translationX", new float[]{dpToPx(TIME_MARGIN_DP)});
            anim.setRepeatCount(0);
            anim.setDuration(d);
            anim.setStartDelay(i * dt);
            animations.add(anim);

            // For wind, the time labels are moved left by 30 dp to make room for the arrow column.
            anim = (windy) ? ObjectAnimator.ofFloat(timeViews[nTimes - 1 - i], "translationX", new float[]{dpToPx(-30)}) :
                    ObjectAnimator.ofFloat(timeViews[nTimes - 1 - i], "translationX", new float[]{0});
            anim.setRepeatCount(0);
            anim.setDuration(d);
            anim.setStartDelay(300 + (HOURS - 1 - i) * dt);
            animations.add(anim);

            anim = ObjectAnimator.ofFloat(dataViews[nTimes - 1 - i], "alpha", 1f, 0f);
            anim.setRepeatCount(0);
            anim.setDuration(d);
            anim.setStartDelay(i * dt);
            animations.add(anim);

            anim = ObjectAnimator.ofFloat(dataViews[nTimes - 1 - i], "alpha", 0f, 1f);
            anim.setRepeatCount(0);
            anim.setDuration(d);
            anim.setStartDelay(300 + (HOURS - 1 - i) * dt);
            animations.add(anim);

            anim = ObjectAnimator.ofFloat(arrowViews[nTimes - 1 - i], "alpha", 1f, 0f);
            anim.setRepeatCount(0);
            anim.setDuration(d);
            anim.setStartDelay(i * dt);
            animations.add(anim);

            anim = ObjectAnimator.ofFloat(arrowViews[nTimes - 1 - i], "alpha", 0f, 1f);
            anim.setRepeatCount(0);
            anim.setDuration(d);
            anim.setStartDelay(300 + (HOURS - 1 - i)  * dt);
            animations.add(anim);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.start();
    }

    // reset the button highlighting and show the data for the selected button
    private void refreshButton(View v) {
        temp.setTextColor(buttonDefaultColor);
        precip.setTextColor(buttonDefaultColor);
        wind.setTextColor(buttonDefaultColor);
        humidity.setTextColor(buttonDefaultColor);
        uv.setTextColor(buttonDefaultColor);

        if (v == temp)
            showTemperature();
        else if (v == precip)
            showPrecipPct();
        else if (v == wind)
            showWind();
        else if (v == humidity)
            showHumidity();
        else if (v == uv)
            showUv();
        else
            Log.e(TAG, "click unknown: " + v);

        // adjust view margin based on whether wind is showing or not so the text doesn't run off the right side
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
        if (v == wind) {
            arrowLayout.setVisibility(View.VISIBLE);
            // The extra 19 dp keeps the data text clear of the arrow column when wind is shown.
            params.setMargins(0, 0, dpToPx(DATA_MARGIN_DP + 19), 0);
        } else {
            arrowLayout.setVisibility(View.GONE);
            params.setMargins(0, 0, dpToPx(DATA_MARGIN_DP), 0);
        }
        dataLayout.setLayoutParams(params);
    }


    private double[] getNormalizedValues(double[] array) {
        // scale all values relative to range
        int n = array.length;
        double[] yn = new double[n];
        // The array must not be empty, because element 0 seeds both the min and the max.
        double vmax = array[0], vmin = array[0];
        for (int i = 1; i < n; i++) {
            double v = array[i];
            if (v > vmax)
                vmax = v;
            else if (v < vmin)
                vmin = v;
        }
        for (int i = 0; i < n; i++) {
            // When all values are equal, each is set to 0.5 to avoid dividing by zero. This gives
            // the medium weight.
            yn[i] = (vmax == vmin) ? 0.5 : (array[i] - vmin) / (vmax - vmin);
        }
        return yn;
    }


    // fill in the data column with temperature values and set font based on value
    private void showTemperature() {
        selectedButton = temp;
        temp.setTextColor(buttonSelectedColor);
        double[] values = forecast.getHourlyValues("temperature", HOURS, isCurrent);
        double[] normValues = getNormalizedValues(values);
        for (int i = 0, t = 0; i < HOURS; i += timeInterval, t++) {
            dataViews[t].setTypeface(typefaceWeight(normValues[i], 1));
            dataViews[t].setText(Math.round(values[i]) + "\u00B0");
        }
    }

    private void showPrecipPct() {
        selectedButton = precip;
        precip.setTextColor(buttonSelectedColor);
        double[] values = forecast.getHourlyValues("precipProbability", HOURS, isCurrent);
        // This mirrors the override in showSkyConditions, so the first row shows 100% when
        // precipitation is due within the next hour.
        if (isCurrent && forecast.isNextHourPrecip())
            values[0] = 1;
        double[] normValues = getNormalizedValues(values);
        for (int i = 0, t = 0; i < HOURS; i += timeInterval, t++) {
            dataViews[t].setTypeface(typefaceWeight(normValues[i], 1));
            dataViews[t].setText(Math.round(100 * values[i]) + "%");
        }
    }

    private void showHumidity() {
        selectedButton = humidity;
        humidity.setTextColor(buttonSelectedColor);
        double[] values = forecast.getHourlyValues("humidity", HOURS, isCurrent);
        double[] normValues = getNormalizedValues(values);
        for (int i = 0, t = 0; i < HOURS; i += timeInterval, t++) {
            dataViews[t].setTypeface(typefaceWeight(normValues[i], 1));
            dataViews[t].setText(Math.round(100 * values[i]) + "%");
        }
    }

    private void showWind() {
        selectedButton = wind;
        wind.setTextColor(buttonSelectedColor);
        double[] values = forecast.getHourlyValues("windSpeed", HOURS, isCurrent);
        double[] normValues = getNormalizedValues(values);
        double[] bearing = forecast.getHourlyValues("windBearing", HOURS, isCurrent);
        String speedUnits = Units.windSpeedUnits();

        for (int i = 0, t = 0; i < HOURS; i += timeInterval, t++) {
            double b = bearing[i];
            Units.directionArrowFrom(b);
            // add smaller text for units
            String windspeed = Math.round(values[i]) + "";
            windspeed += " " +speedUnits;
            Spannable span = new SpannableString(windspeed);
            // The span covers only the units, which start one character after the number. For
            // example, "12 mph" shrinks indices 3 to 6.
            int lenWS = ((""+Math.round(values[i])).length() +1);
            span.setSpan(new RelativeSizeSpan(0.75f), lenWS, lenWS+speedUnits.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dataViews[t].setText(span);
            dataViews[t].setTypeface(typefaceWeight(normValues[i], 1));
            // The arrow is turned by 180 degrees from the bearing. For example, a bearing of 90
            // rotates the arrow to 270.
            arrowViews[t].setRotation((float) ((180 + b) % 360));
        }
        arrowLayout.setVisibility(View.VISIBLE);
    }

    private void showUv() {
        selectedButton = uv;
        uv.setTextColor(buttonSelectedColor);
        double[] values = forecast.getHourlyValues("uvIndex", HOURS, isCurrent);
        Drawable background;
        int r;
        Typeface typeFace = typefaceWeight(0.5, 1);
        for (int i = 0, t = 0; i < HOURS; i += timeInterval, t++) {
            double v = values[i];
            r = (int) Math.round(v);
            // UV bands: under 3 is green, under 6 yellow, under 8 orange, under 11 red, and 11 or
            // more violet.
            if (v < 3)
                background = green;
            else if (v < 6)
                background = yellow;
            else if (v < 8)
                background = orange;
            else if (v < 11)
                background = red;
            else
                background = violet;
            dataViews[t].setText("  "+r + "  ");
            dataViews[t].setTypeface(typeFace);
            dataViews[t].setBackground(background);
        }
    }

    // power function: 1 is linear, more shallow < 1 < steeper
    private Typeface typefaceWeight(double f, double x) {
        double p = Math.pow(f, x);
        // Weight thresholds: a scaled value under 0.3 uses ultra light, under 0.7 uses medium, and
        // anything higher uses heavy.
        return p < 0.3 ? AvenirText.AvenirNextCondensedUltraLight :
                (p < 0.7 ? AvenirText.AvenirNextCondensedMedium : AvenirText.AvenirNextCondensedHeavy);
    }


    // Choose between bold and medium fonts depending on device dp width
    private void initButton(TextView button) {
        // Screens narrower than 360 dp get the lighter medium weight on the buttons.
        if (MainActivity.dpWidth < 360)
            button.setTypeface(AvenirText.AvenirNextCondensedMedium);
        else
            button.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
        button.setOnClickListener(onClickListener);
        button.setTextColor(buttonDefaultColor);
    }

    // set button click listener
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            animate(v, (v == wind)); // start animation for a new data column
            // 1: clear the data backgrounds while animating
            for (int i = 0; i < nTimes; i++) {
                // 0xffffff has an alpha of zero, so this clears the UV badge backgrounds to
                // transparent.
                dataViews[i].setBackgroundColor(0xffffff);
            }
            // 2: delay refresh of the data column until after the fade-out
            Handler handler = new Handler();
            // The 500 ms delay falls after the fade-outs end and before the fade-ins begin at 300
            // ms plus the stagger, so the new values appear while hidden.
            handler.postDelayed(new Runnable() {
                public void run() {
                    refreshButton(v);
                }
            }, 500);
        }
    };

    // dp to px conversion
    private int dpToPx(double dp) {
        // The result is truncated toward zero rather than rounded.
        return (int) (MainActivity.density * dp);
    }

}
