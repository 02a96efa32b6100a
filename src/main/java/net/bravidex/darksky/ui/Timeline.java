/*
 * Renders an hourly forecast, at most 24 hours, into an already inflated layout: a colored
 * sky-condition stripe, caret markers with condition labels, time labels every other hour,
 * sunrise/sunset and snow lines, and a value column that five buttons switch between temperature,
 * precipitation, wind, humidity or dew point, and UV. applyForecast stores the forecast, rebuilds
 * the per-row views only when the row count changes, and posts showData so drawing happens after
 * layout. showData fills the time labels and stripe, then calls refreshButton, which dispatches to
 * one show* method for the selected measure. A click animates the rows out and back in and redraws
 * halfway through via a delayed refreshButton. The row arrays, numHoursShown and nTimes are shared
 * state that applyForecast must set before any drawing method runs.
 */
package net.bravidex.darksky.ui;

import app.util.AppResources;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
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
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;
import app.data.forecast.DataPoint;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;
import net.bravidex.darksky.Units;

/**
 * Caches the timeline's child views once in initialize and redraws them from the current forecast;
 * the int constants below are sky-condition indices that serve both as indexes into
 * skyStripeColors and as keys for label text.
 */
public class Timeline {
  private static final String TAG = "Timeline";
  /**
   * Sky-condition indices; skyConditionIndex only returns values 0 to 7, while UNKNOWN sizes
   * addedCondMap in showSkyConditions and falls to the default text in getSkyConditionTextToShow.
   */
  public static final int CLEAR = 0;
  public static final int PARTLY_CLOUDY = 1;
  public static final int MOSTLY_CLOUDY = 2;
  public static final int OVERCAST = 3;

  public static final int LIGHT_RAIN = 4;
  public static final int RAIN = 5;
  public static final int LIGHT_SNOW = 6;
  public static final int SNOW = 7;

  public static final int UNKNOWN = 8;

  /**
   * Packed ARGB fill colors for the stripe and carets, picked by a sky-condition index, so every
   * index used must be below this array's length.
   */
  public static int[] skyStripeColors = {469768755, 855644723, 1409292851, 2130713139,
    -12344853, -13204803, -12353537, -13277479, -12344853, -13204803, -863993856};

  public Forecast forecast;
  /**
   * Number of labeled rows, ceil(numHoursShown / timeInterval); 24 hours gives 12 rows and 23
   * hours gives ceil(11.5) = 12.
   */
  private int nTimes;
  /**
   * Hours drawn in the stripe; capped at 24 and smaller when the forecast has fewer hourly points.
   */
  private int numHoursShown;
  /**
   * Row i shows hour i * timeInterval, so rows exist only for hours where h % timeInterval == 0.
   */
  private int timeInterval = 2; // 2 for every other hour

  LinearLayout timeLayout;
  LinearLayout dataLayout;
  LinearLayout arrowLayout;
  ImageView stripeView;
  ImageView caretView;
  LinearLayout skycondLayout;
  /**
   * Parallel arrays of length nTimes, where index i is row i; createTimeAndDataViews always
   * rebuilds all three together.
   */
  private TextView[] timeViews;
  private TextView[] dataViews;
  private ImageView[] arrowViews;

  /**
   * True when the forecast has more than one daily entry; the first row is then labeled "now" and
   * the first hour's precipitation can be forced to certain.
   */
  private boolean isCurrent = false;

  /**
   * Measure currently shown; showData defaults it to temp and redisplays it after every redraw,
   * and each show* method sets it to its own button.
   */
  private TextView selectedButton;
  private TextView temp, precip, wind, humidity, uv;
  private static final int buttonDefaultColor = Color.parseColor("#ff4a81ff");
  private static final int buttonSelectedColor = Color.parseColor("#ff000000");

  /**
   * Static, so every Timeline shares it; reloaded from Settings in initialize and
   * onUseDewPointSettingChange.
   */
  public static boolean useDewPoint = false;

  /**
   * Compared against 360 in initButton to choose the button typeface.
   */
  private int widthDp;

  /**
   * Right margin of the data column in dp when the arrow column is hidden; refreshButton uses 37dp
   * instead for wind.
   */
  private static final int DATA_MARGIN_DP = 18;
  private static final int TIME_MARGIN_DP = 40;
  private static final int ARROW_WIDTH_DP = 16;

  public Context context;
  public View view;

  /**
   * Wires up child views only; nothing is drawn until applyForecast is called.
   */
  public Timeline (Context context, View view) {
    this.context = context;
    this.view = view;
    initialize();
  }

  public Timeline (Context context, View view, Forecast forecast) {
    this.context = context;
    this.view = view;
    initialize();
    applyForecast(forecast);
  }

  /**
   * Looks up each child by id; View.findViewById returns null for an id not in the layout, so the
   * passed view must contain every tl_ id used here or the later calls on it fail.
   */
  private void initialize () {
    useDewPoint = Settings.getUseDewPoint();
    widthDp = DarkSkyUtil.dpToPx(context, context.getResources().getDisplayMetrics().widthPixels);

    timeLayout = (LinearLayout) view.findViewById(R.id.tl_time);
    dataLayout = (LinearLayout) view.findViewById(R.id.tl_data);
    arrowLayout = (LinearLayout) view.findViewById(R.id.tl_arrow);
    stripeView = (ImageView) view.findViewById(R.id.tl_stripe);
    caretView = (ImageView) view.findViewById(R.id.tl_caret);
    skycondLayout = (LinearLayout) view.findViewById(R.id.tl_skycond);

    precip = (TextView) view.findViewById(R.id.tl_precip);
    initButton(precip);
    temp = (TextView) view.findViewById(R.id.tl_temp);
    initButton(temp);
    wind = (TextView) view.findViewById(R.id.tl_wind);
    initButton(wind);
    humidity = (TextView) view.findViewById(R.id.tl_humidity);

    // The humidity button doubles as the dew point button; onUseDewPointSettingChange repeats this
    // same choice when the setting changes.
    if (useDewPoint)
      humidity.setText(R.string.timeline_dew_point);
    else
      humidity.setText(R.string.timeline_humidity);
    initButton(humidity);
    uv = (TextView) view.findViewById(R.id.tl_uv);
    initButton(uv);

    // Ripple backgrounds are only set on API 21 and later; older versions keep whatever background
    // the layout gives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      uv.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
      temp.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
      humidity.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
      wind.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
      precip.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
    }

    // Redraws once the stripe has a nonzero width and height whose bounds differ from before, such
    // as the first layout from 0x0 or a rotation; a layout pass that leaves the bounds unchanged
    // does not trigger another applyForecast.
    stripeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int l, int t, int r, int b, int l1, int t1, int r1, int b1) {
        if (t != b && l != r &&
          ((l != l1 || t != t1 || r != r1 || b != b1)) &&
          forecast != null) {

          applyForecast(forecast);
        }
      }
    });
  }

  /**
   * Only mutates the existing LayoutParams, so it does nothing before the view has params and
   * takes effect at the next layout pass.
   */
  public void setHeight (int height) {
    if (view.getLayoutParams() != null) {
      view.getLayoutParams().height = height;
    }
  }

  /**
   * When humidity is on screen, a simulated click runs the usual animation and redraws that column
   * in the new mode (percentage versus dew point over temperature).
   */
  public void onUseDewPointSettingChange () {
    useDewPoint = Settings.getUseDewPoint();
    if (useDewPoint)
      humidity.setText(R.string.timeline_dew_point);
    else
      humidity.setText(R.string.timeline_humidity);
    if (selectedButton == humidity)
      onClickListener.onClick(humidity);
  }

  /**
   * Nothing is drawn synchronously; the posted showData reads the forecast field when it runs, so
   * a newer applyForecast in between wins.
   */
  public void applyForecast (Forecast forecast) {
    this.forecast = forecast;
    isCurrent = forecast.dailyData.length > 1;

    numHoursShown = Math.min(24, forecast.hourlyData.length);
    // Float division then ceil, so an odd hour count still gets a row for its last even hour.
    nTimes = (int) Math.ceil((float)numHoursShown / (float) timeInterval);

    // Rows are rebuilt only when the count changes, so repeated forecasts of the same length reuse
    // the existing views.
    if (timeViews == null || timeViews.length != nTimes ||
      dataViews == null || dataViews.length != nTimes ||
      arrowViews == null || arrowViews.length != nTimes) {
      createTimeAndDataViews();
    }

    // call showData() once the view has been laid out
    // so we have accurate widths (e.g. stripeView.getWidth() in drawStripe)
    view.post(new Runnable() {
      @Override
      public void run() {
        showData();
      }
    });
  }

  /**
   * Clears all three row containers and adds one time label, one data label and one arrow per row;
   * each data label and arrow is followed by an empty weight-1 filler, so the fixed-size items are
   * spaced by equal shares of the leftover length, matching the weight-1 time labels.
   */
  private void createTimeAndDataViews () {
    timeViews = new TextView[nTimes];
    dataViews = new TextView[nTimes];
    arrowViews = new ImageView[nTimes];

    timeLayout.removeAllViews();
    dataLayout.removeAllViews();
    arrowLayout.removeAllViews();

    // time text
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
      1.0f);
    // One LayoutParams instance is shared by every time label, so all rows get the same 40dp right
    // margin.
    layoutParams.setMargins(0, 0, dpToPx(TIME_MARGIN_DP), 0);

    // data text
    LinearLayout.LayoutParams dataParams1 = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
      0.0f);
    dataParams1.gravity = Gravity.RIGHT;
    LinearLayout.LayoutParams dataParams2 = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
      1.0f);

    // arrow
    LinearLayout.LayoutParams arrowParams1 = new LinearLayout.LayoutParams(
      dpToPx(ARROW_WIDTH_DP), dpToPx(ARROW_WIDTH_DP), 0.0f);
    // move down 3dp to better center with time labels
    arrowParams1.setMargins(0,dpToPx(3),0,0);
    LinearLayout.LayoutParams arrowParams2 = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
      1.0f);

    for (int i = 0; i < nTimes; i++) {
      DarkSkyTextView textView = makeDarkSkyTextView(32, Gravity.RIGHT);
      timeLayout.addView(textView, layoutParams);
      timeViews[i] = textView;

      DarkSkyTextView textView2 = makeDarkSkyTextView(32, Gravity.RIGHT);
      dataLayout.addView(textView2, dataParams1);
      dataViews[i] = textView2;

      // The arrow image is a background that showWind later rotates per row.
      final ImageView arrow = new ImageView(context);
      arrow.setBackgroundResource(R.drawable.arrow);
      arrowLayout.addView(arrow, arrowParams1);
      arrowViews[i] = arrow;

      // add fillers between the data and arrow views
      final View v = new View(context);
      dataLayout.addView(v, dataParams2);
      final View vArrow = new View(context);
      arrowLayout.addView(vArrow, arrowParams2);
    }
  }

  /**
   * Uses laid-out sizes; the overload with true uses measured sizes for a view not yet laid out.
   */
  public void showData () {
    showData(false);
  }

  /**
   * Walks every shown hour once: each timeInterval-th hour fills the next time label, and every
   * hour gets a sky index and summary text; it then draws the stripe and labels, the sun and snow
   * lines, and redisplays the selected measure.
   */
  public void showData (boolean showUpdateText) {
    int[] skyConditions = new int[numHoursShown];
    String[] skycondText = new String[numHoursShown];

    // i counts rows and only advances on row hours, so it ends at nTimes, matching the arrays'
    // length.
    int i = 0;
    for (int h = 0; h < numHoursShown; h++) {
      DataPoint data = forecast.hourlyData[h];

      if (h % timeInterval == 0) {
        // Date takes milliseconds since the epoch, so the hourly time is used as milliseconds
        // here.
        Date date = new Date(forecast.hourlyData[h].time);
        int hour = DarkSkyUtil.getHourOfDay(date, forecast.timezone());
        timeViews[i].setText(h == 0 && isCurrent ? context.getString(R.string.timeline_now) : timeLabel(hour));
        i++;
      }
      int skyCond = skyConditionIndex(data);
      skyConditions[h] = skyCond;

      // The character just before '(' is dropped too; "Snow (and wind)" has '(' at index 5, so
      // substring(0, 4) gives "Snow", while a '(' at index 0 leaves the text unchanged.
      String condText = data.summary;
      // strip out information in parentheses, e.g. '(snow and wind)'
      int parenPos = condText.indexOf('(');
      if (parenPos > 0) {
        condText = condText.substring(0, parenPos-1);
      }
      skycondText[h] = condText;
    }

    showSkyConditions(skyConditions, skycondText, showUpdateText);
    updateSunset();
    updateSnow();

    // The first showData selects temperature; later calls keep the user's choice.
    if (selectedButton == null)
      selectedButton = temp;

    refreshButton(selectedButton);
  }

  private String timeLabel (int hour) {
    return Units.hourString(context, hour, true);
  }

  /**
   * The font code is passed through unchanged to DarkSkyTextView.setFont; every label created here
   * is 15dip and black.
   */
  private DarkSkyTextView makeDarkSkyTextView(int font, int align) {
    DarkSkyTextView textView = new DarkSkyTextView(context);
    textView.setFont(font);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    textView.setGravity(align);
    textView.setTextColor(Color.BLACK);
    return textView;
  }

  /**
   * Precipitation icons (rain, snow, sleet) map to light or heavy by an estimated dBZ threshold of
   * 25, with sleet counted as snow and a null precipType treated as rain; otherwise cloud cover is
   * binned, so 0.5 gives PARTLY_CLOUDY, 0.6 MOSTLY_CLOUDY and 0.95 OVERCAST. Any exception, such
   * as a null icon, is logged and CLEAR is returned because result is only assigned after the
   * risky calls.
   */
  public static int skyConditionIndex (DataPoint data) {
    int result = CLEAR;
    try {
      String precipType = data.precipType != null ? data.precipType : "rain";
      double cloudCover = data.cloudCover;
      String icon = data.icon;
      boolean hasPrecip = icon.equals("rain") || icon.equals("snow") || icon.equals("sleet");

      if (hasPrecip) {
        boolean isSnow = precipType.equals("snow") || precipType.equals("sleet");
        double dbz = DarkSkyUtil.inPerHourToEstimatedDBZ(data.precipIntensity, precipType, data.temperature);
        if (dbz <= 25) {
          result = isSnow ? LIGHT_SNOW : LIGHT_RAIN;
        } else {
          result = isSnow ? SNOW : RAIN;
        }
      } else {
        if (cloudCover < 0.25)
          result = CLEAR;
        else if (cloudCover < 0.59375)
          result = PARTLY_CLOUDY;
        else if (cloudCover < 0.9375)
          result = MOSTLY_CLOUDY;
        else
          result = OVERCAST;
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
      DLog.e(TAG, "skyConditionIndex", e);
    }
    return result;
  }

  /**
   * Paints one horizontal band per hour into a bitmap sized to the stripe view, clipped to a
   * rounded rectangle; measured sizes are used when showUpdateText is true, laid-out sizes
   * otherwise.
   */
  private void drawStripe (int[] skyConditions, boolean showUpdateText) {
    final int height, width;
    if (showUpdateText)
      height = stripeView.getMeasuredHeight();
    else
      height = stripeView.getHeight();
    if (showUpdateText)
      width = stripeView.getMeasuredWidth();
    else
      width = stripeView.getWidth();

    // Before layout the size is zero and nothing is drawn; the layout listener in initialize
    // redraws once a real size exists.
    if (width <= 0 || height <= 0)
      return;
    float prevY = 0;
    float y, hourHeight = ((float) height) / numHoursShown;
    // RGB_565 stores no alpha, so band colors are composited over the gray fill and the clipped
    // corners stay gray.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(246, 246, 246));

    // Outline of a rectangle with arcs at all four corners, each arc fitted in a radius-by-radius
    // box.
    Path path = new Path();
    float radius = dpToPx(10);
    RectF rect = new RectF(0, 0, radius, radius);
    path.arcTo(rect, 180, 90, true);
    path.lineTo(width - radius, 0);
    rect = new RectF(width - radius, 0, width, radius);
    path.arcTo(rect, 270, 90, false);
    path.lineTo(width, height - radius);
    rect = new RectF(width - radius, height - radius, width, height);
    path.arcTo(rect, 0, 90, false);
    path.lineTo(radius, height);
    rect = new RectF(0, height - radius, radius, height);
    path.arcTo(rect, 90, 90, false);
    path.lineTo(0, radius);
    canvas.clipPath(path);

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);

    for (int h = 0; h < numHoursShown; h++) {
      // make sure no gap between polys (aliasing makes this more of a problem as width increases)
      y = Math.round((h + 1) * hourHeight);
      Path hourPath = new Path();
      hourPath.moveTo(0, prevY);
      hourPath.lineTo(0, y);
      hourPath.lineTo(width, y);
      hourPath.lineTo(width, prevY);
      hourPath.lineTo(0, prevY);

      paint.setColor(skyStripeColors[skyConditions[h]]);
      canvas.drawPath(hourPath, paint);
      prevY = y;
    }

    @SuppressWarnings("deprecation") final Drawable image = new BitmapDrawable(stripeView.getResources(), bitmap);
    stripeView.setImageDrawable(image);
  }

  /**
   * For each label, draws a triangular caret whose tip touches the right edge at the label's hour
   * and whose base spans the view's width along the left edge, then stacks a 40dp text view
   * centered on that caret in skycondLayout.
   */
  private void drawSkyConditions (List<SkyCondLabel> skycondLabels, boolean showUpdateText) {
    final float height, width;
    if (showUpdateText)
      height = caretView.getMeasuredHeight();
    else
      height = caretView.getHeight();
    if (showUpdateText)
      width = caretView.getMeasuredWidth();
    else
      width = caretView.getWidth();

    if (width <= 0 || height <= 0)
      return;
    // Old labels are removed only after the size check, so a zero-size call leaves the previous
    // labels in place.
    skycondLayout.removeAllViews();

    float y, hourHeight = height / numHoursShown;
    Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(246, 246, 246));

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);

    int lastLabelBottom = 0;
    for (SkyCondLabel condLabel : skycondLabels) {
      Path labelPath = new Path();

      // Adding 0.5 centers on the hour's band; hour may already be fractional when it is a run's
      // midpoint.
      float hourToCenter = (float) (condLabel.hour + 0.5);
      y = hourHeight * hourToCenter;

      labelPath.moveTo(width, y);
      labelPath.lineTo(0, y + width / 2);
      labelPath.lineTo(0, y - width / 2);
      labelPath.lineTo(width, y);

      paint.setColor(skyStripeColors[condLabel.skyIndex]);
      canvas.drawPath(labelPath, paint);

      // fixed label height, centered on the caret
      int textHeight = dpToPx(40);
      // With 2px per dp and hourHeight 20, a label at hour 2 gives y = 50, textY = 50 - 40 = 10
      // and bottom 90; a next label at y = 220 gets top margin 180 - 90 = 90, so each margin is
      // measured from the previous label's bottom.
      int textY = (int) y - (textHeight/2);
      int lastBoxBottom = textY + textHeight;

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        textHeight,
        0.0f);

      // set top margin to vertically position the text
      layoutParams.setMargins(0, textY - lastLabelBottom, 0,0);

      // Font code 3 is passed through to DarkSkyTextView.setFont.
      DarkSkyTextView textView = makeDarkSkyTextView(3, Gravity.LEFT | Gravity.CENTER_VERTICAL);
      skycondLayout.addView(textView, layoutParams);
      textView.setText(condLabel.text);

      lastLabelBottom = lastBoxBottom;
    }

    @SuppressWarnings("deprecation") final Drawable image = new BitmapDrawable(caretView.getResources(), bitmap);
    caretView.setImageDrawable(image);
  }

  // set showUpdateText to use measured dimensions when the view hasn't been laid out yet
  public void showSkyConditions (int[] skyConditions, String[] skycondData, boolean showUpdateText) {
    // Groups consecutive hours with the same sky index into runs; a run closes when the index
    // changes or on the last hour, and is labeled if it lasts at least 2 hours and its condition
    // has no label yet, or at least 4 hours in any case. Example: 3 clear, 1 rain, 20 clear hours
    // gives a clear label at hour 1, none for the single rain hour, and a second clear label at
    // 13.5.
    drawStripe(skyConditions, showUpdateText);
    List<SkyCondLabel> skycondLabels = new LinkedList<>();
    int beginHour = 0;
    // Reading index 0 requires at least one hour of data.
    int condToShow = skyConditions[0];
    double maxPrecipPct = 0;
    boolean[] addedCondMap = new boolean[UNKNOWN+1];
    for (int h = 0; h < numHoursShown; h++) {
      double precipProb = 0;
      try {
        // Probability is kept as a percentage; for a current forecast, next-hour precipitation
        // forces the first hour to 100, and any exception is logged and leaves 0.
        precipProb = forecast.hourlyData[h].precipProbability * 100;
        if (isCurrent && h == 0) {
          if (forecast.isNextHourPrecip())
            precipProb = 100;
        }
      } catch (Exception e) {
        Crashlytics.logException(e);
        DLog.e(TAG, "precip: ", e);
      }
      if (skyConditions[h] != condToShow || h == numHoursShown-1) {
        // The last hour closes the run including itself, while a change of index closes it at the
        // hour before.
        int endHour = h == numHoursShown-1 ? h : h-1;
        // At the last hour its probability must be folded in here, because the update at the
        // bottom of the loop would come after the label is built.
        if (endHour == numHoursShown-1 && precipProb > maxPrecipPct)
          maxPrecipPct = precipProb;
        int nHours = endHour - beginHour + 1;

        // special case: a long streak from the start is labelled at hour 2
        float hourToShow;
        // A run from hour 0 to 5 is placed at 2 rather than its midpoint 2.5.
        if (beginHour == 0 && nHours >= 4)
          hourToShow = 2;
        else
          hourToShow = (float) (beginHour + endHour) / 2f;

        // check for mixed condition
        String textToShow = skycondData[beginHour];
        for (int i = beginHour+1; i <= endHour; i++) {
          if (!textToShow.equals(skycondData[i])){
            textToShow = getSkyConditionTextToShow(context, condToShow);
            break;
          }
        }

        // A run peaking at 37.6 gets " (38%)"; peaks of 5 or less get no suffix.
        if (maxPrecipPct > 5)
          textToShow += " (" + Math.round(maxPrecipPct) + "%)";

        if ((nHours >= 2 && !addedCondMap[condToShow]) || nHours >= 4) {
          skycondLabels.add(new SkyCondLabel(hourToShow, condToShow, textToShow));
          addedCondMap[condToShow] = true;
        }

        // The hour that broke the run starts the next one; its probability is added just below
        // after the reset.
        beginHour = h;
        condToShow = skyConditions[h];
        maxPrecipPct = 0;
      }

      if (precipProb > maxPrecipPct)
        maxPrecipPct = precipProb;
    }

    drawSkyConditions(skycondLabels, showUpdateText);
  }

  /**
   * Hides the snow line when the forecast gives no accumulation range; otherwise rounds the range,
   * clamps the low end at zero and builds the text, using the trivial-amount wording when the low
   * end is 0. Example: [0.4, 2.6] gives the trivial wording, [1.6, 3.2] gives 2 to 3.
   */
  public void updateSnow () {
    double[] snowRange = forecast.snowAccumulationRange(numHoursShown);
    TextView snowText = (TextView) view.findViewById(R.id.tl_snow);

    if (snowRange == null) {
      snowText.setVisibility(View.GONE);
      return;
    }

    int minSnow = (int) Math.round((snowRange)[0]);
    minSnow = Math.max(minSnow, 0);
    int maxSnow = (int) Math.round(snowRange[1]);
    String unit = Units.precipUnits();
    String text = context.getString(R.string.timeline_snow);
    if (minSnow == 0) {
      // Any precipitation unit other than "cm" is labeled as inch.
      text += context.getString(R.string.timeline_snow_trivial_amount, "cm".equals(unit) ? "cm" : "inch");
    } else {
      text += context.getString(R.string.timeline_snow_amount, minSnow, maxSnow, "cm".equals(unit) ? "cm" : "inch");
    }
    snowText.setText(text);
    snowText.setVisibility(View.VISIBLE);
  }

  /**
   * Chooses one sun message from today's sunset and sunrise, the first matching case winning, and
   * falls back to showing both times; times are compared in milliseconds. Example: sunset 18:00,
   * now 18:10 and two daily entries: sunrise moves to tomorrow, not within 5 minutes, not after
   * sunrise, 10 minutes after sunset, so the "set ago" text shows.
   */
  public void updateSunset () {
    TextView sunTime = (TextView) view.findViewById(R.id.tl_sun);

    int nDays = forecast.dailyData.length;
    long now = new Date().getTime();
    long sunset  = forecast.dailyData[0].sunsetTime;
    long sunrise = forecast.dailyData[0].sunriseTime;
    String sunsetTimeString = Units.timeString(sunset, TimeZone.getTimeZone(forecast.timezone()));
    // With a single daily entry sunrise stays today's, so after sunset the "sunrise in" case
    // cannot match and the fallback text shows.
    if (now > sunset && nDays > 1) // sunset has passed, show sunrise for upcoming day
      sunrise = forecast.dailyData[1].sunriseTime;
    String sunriseTimeString = Units.timeString(sunrise, TimeZone.getTimeZone(forecast.timezone()));

    String displayText = context.getString(R.string.timeline_sunrise_sunset, sunriseTimeString, sunsetTimeString);
    if (Math.abs(now - sunrise) < 300000) // +/- 5 minutes
      displayText = context.getString(R.string.timeline_sun_rising, sunriseTimeString);
    else if (Math.abs(now - sunset) < 300000) // +/- 5 minutes
      displayText = context.getString(R.string.timeline_sun_setting, sunsetTimeString);
    else if (now > sunrise && now - sunrise < 1800000) // less than 30min after sunrise
      displayText = context.getString(R.string.timeline_sun_rose_ago, formatDuration(sunrise, now), sunriseTimeString);
    else if (now > sunset && now - sunset < 1800000) // less than 30min after sunset
      displayText = context.getString(R.string.timeline_sun_set_ago, formatDuration(sunset, now), sunsetTimeString);
    else if (now > sunrise && now < sunset) // between sunrise and sunset
      displayText = context.getString(R.string.timeline_sunset_in, formatDuration(now, sunset), sunsetTimeString);
    else if (now < sunrise && sunrise - now < 43200000) // less than 12 hours away
      displayText = context.getString(R.string.timeline_sunrise_in, formatDuration(now, sunrise), sunriseTimeString);

    sunTime.setText(displayText);
  }

  /**
   * Minutes are truncated; under an hour it gives "N minutes", or the momentary text for 0 or 1
   * minute. Past an hour, leftover minutes round to quarters: 8 to 22 add a quarter, 23 to 37 a
   * half, 38 to 52 three quarters, 53 and over bump the hour. Example: 130 minutes is 2h10 and
   * shows 2 with a quarter; 115 minutes is 1h55 and becomes a plain 2 with the plural form.
   */
  private String formatDuration (long startTime, long endTime) {
    long minutes = (endTime - startTime) / (1000 * 60);
    long hours = minutes / 60;
    long deltaMin = minutes % 60;
    String txt, fractionStr = "";

    if (hours == 0) {
      txt = minutes > 1 ? context.getString(R.string.timeline_minutes, minutes) : context.getString(R.string.timeline_momentarily);
      return txt;
    }

    if (deltaMin > 7 && deltaMin <= 22) {
      fractionStr = "\u00BC"; // 1/4 hour
    } else if (deltaMin > 22 && deltaMin <= 37) {
      fractionStr = "\u00BD"; // 1/2 hour
    } else if (deltaMin > 37 && deltaMin <= 52) {
      fractionStr = "\u00BE"; // 3/4 hour
    } else if (deltaMin > 52) { // round to next hour
      hours++;
    }
    txt = hours > 1 ? context.getString(R.string.timeline_hour_plural, hours, fractionStr) : context.getString(R.string.timeline_hour_singular, hours, fractionStr);
    return txt;
  }

  /**
   * The zero-duration animator sets alpha to 0 at once, then the second fades the whole timeline
   * to fully visible over 800 ms.
   */
  public void fadeInDay () {
    ObjectAnimator fader = ObjectAnimator.ofFloat(view,
      "alpha", 1, 0);
    fader.setRepeatCount(0);
    fader.setDuration(0);
    fader.start();
    ObjectAnimator fader1 = ObjectAnimator.ofFloat(view,
      "alpha", 0, 1);
    fader1.setRepeatCount(0);
    fader1.setDuration(800);
    fader1.setStartDelay(0);
    fader1.start();
  }

  /**
   * Each row starts from the bottom: the time label slides 40dp right while data and arrow fade
   * out, 20 ms apart per row. The return phase moves labels back to 0, or to -30dp for wind, and
   * fades in. With 24 hours and 12 rows, fade-outs end by 420 ms and fade-ins start at 540 ms, so
   * the 500 ms refresh in onClickListener lands while the rows are hidden.
   */
  private void animate(View button, boolean windAnimation) {
    int delay = 20;
    int duration = 200;
    List<Animator> animationList = new ArrayList<>();

    for (int i = 0; i < nTimes; i++) {
      // A single target value makes the animator start from the view's current translation.
      ObjectAnimator animation = ObjectAnimator.ofFloat(timeViews[nTimes-1-i], "translationX", dpToPx(40));
      animation.setRepeatCount(0);
      animation.setDuration(duration);
      animation.setStartDelay(i * delay);
      animationList.add(animation);

      if (windAnimation) {
        animation = ObjectAnimator.ofFloat(timeViews[nTimes-1-i], "translationX", dpToPx(-30));
      } else {
        animation = ObjectAnimator.ofFloat(timeViews[nTimes-1-i], "translationX", 0);
      }
      animation.setRepeatCount(0);
      animation.setDuration(duration);
      animation.setStartDelay((numHoursShown - 1 - i) * delay + 300);
      animationList.add(animation);

      animation = ObjectAnimator.ofFloat(dataViews[nTimes-1-i], "alpha", 1, 0);
      animation.setRepeatCount(0);
      animation.setDuration(duration);
      animation.setStartDelay(i * delay);
      animationList.add(animation);

      animation = ObjectAnimator.ofFloat(dataViews[nTimes-1-i], "alpha", 0, 1);
      animation.setRepeatCount(0);
      animation.setDuration(duration);
      animation.setStartDelay((numHoursShown - 1 - i) * delay + 300);
      animationList.add(animation);

      animation = ObjectAnimator.ofFloat(arrowViews[nTimes-1-i], "alpha", 1, 0);
      animation.setRepeatCount(0);
      animation.setDuration(duration);
      animation.setStartDelay(i * delay);
      animationList.add(animation);

      animation = ObjectAnimator.ofFloat(arrowViews[nTimes-1-i], "alpha", 0, 1);
      animation.setRepeatCount(0);
      animation.setDuration(duration);
      animation.setStartDelay((numHoursShown - 1 - i) * delay + 300);
      animationList.add(animation);
    }

    AnimatorSet set = new AnimatorSet();
    set.playTogether(animationList);
    set.start();
  }

  /**
   * Resets all five buttons to the default color; the chosen show* method then recolors its own
   * button and records it as selected. Wind shows the arrow column and widens the data column's
   * right margin to 37dp; every other measure hides the arrows and uses the 18dp margin.
   */
  private void refreshButton (View button) {
    temp.setTextColor(buttonDefaultColor);
    precip.setTextColor(buttonDefaultColor);
    wind.setTextColor(buttonDefaultColor);
    humidity.setTextColor(buttonDefaultColor);
    uv.setTextColor(buttonDefaultColor);

    if (button == temp)
      showTemperature();
    else if (button == precip)
      showPrecipPct();
    else if (button == wind)
      showWind();
    else if (button == humidity)
      showHumidity();
    else if (button == uv)
      showUv();
    else
      DLog.e(TAG, "click unknown: " + button);

    // The cast requires dataLayout's parent to be a RelativeLayout.
    RelativeLayout.LayoutParams rp = (

      RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
    if (button == wind) {
      arrowLayout.setVisibility(View.VISIBLE);
      rp.setMargins(0,0,dpToPx(37),0);
    } else {
      arrowLayout.setVisibility(View.GONE);
      rp.setMargins(0,0,dpToPx(DATA_MARGIN_DP),0);
    }
    dataLayout.setLayoutParams(rp);
  }

  /**
   * Min-max scales the values into 0 to 1, so [10, 20, 15] becomes [0, 1, 0.5] and equal values
   * all become 0.5; the input must have at least one element.
   */
  private double[] getNormalizedValues (double[] hVals) {
    int len = hVals.length;
    double[] result = new double[len];
    int i;

    double max = hVals[0];
    double min = hVals[0];
    for (i = 1; i < len; i++) {
      double hVal = hVals[i];
      if (hVal > max)
        max = hVal;
      else if (hVal < min)
        min = hVal;
    }
    for (i = 0; i < len; i++)
    {
      // if min==max then all elements have the same value
      if (max == min)
        result[i] = 0.5;
      else
        result[i] = ((hVals[i] - min) / (max - min));
    }
    return result;
  }

  /**
   * Each row reads hour h = i * timeInterval, and the typeface weight comes from that hour's
   * normalized temperature among the shown hours; getHourlyValues must return at least
   * numHoursShown entries.
   */
  private void showTemperature () {
    temp.setTextColor(buttonSelectedColor);
    selectedButton = temp;

    double[] hourTemp = forecast.getHourlyValues("temperature", numHoursShown, isCurrent);
    double[] norm = getNormalizedValues(hourTemp);
    for (int i = 0, h = 0; h < numHoursShown; h += timeInterval, i++) {
      double pct = norm[h];
      dataViews[i].setTypeface(typefaceWeight(pct, 1));
      dataViews[i].setText(context.getString(R.string.temperature, Math.round(hourTemp[h])));
    }
  }

  private void showPrecipPct() {
    precip.setTextColor(buttonSelectedColor);
    selectedButton = precip;

    double[] hourPrecipPct = forecast.getHourlyValues("precipProbability", numHoursShown, isCurrent);

    // Probabilities are fractions from 0 to 1, so forcing 1 shows the first row as 100 percent.
    if (isCurrent && forecast.isNextHourPrecip())
      hourPrecipPct[0] = 1;

    double[] norm = getNormalizedValues(hourPrecipPct);

    for (int i = 0, h = 0; h < numHoursShown; h += timeInterval, i++) {
      double pct = norm[h];
      dataViews[i].setTypeface(typefaceWeight(pct, 1));
      dataViews[i].setText(context.getString(R.string.precip_prob, Math.round(100 * hourPrecipPct[h])));
    }
  }

  /**
   * The weight always follows humidity, even when the text shows dew point over temperature.
   */
  private void showHumidity() {
    humidity.setTextColor(buttonSelectedColor);
    selectedButton = humidity;

    double[] hourHumidity = forecast.getHourlyValues("humidity", numHoursShown, isCurrent);
    double[] hourTemp = forecast.getHourlyValues("temperature", numHoursShown, isCurrent);
    double[] norm = getNormalizedValues(hourHumidity);
    double[] dewPoints = forecast.getHourlyValues("dewPoint", numHoursShown, isCurrent);
    for (int i = 0, h = 0; h < numHoursShown; h += timeInterval, i++) {
      double pct = norm[h];
      dataViews[i].setTypeface(typefaceWeight(pct, 1));

      if (useDewPoint) {
        String dewPoint = Forecast.temperatureString(dewPoints[h]);
        String temp = Forecast.temperatureString(hourTemp[h]);

        // Spanning from dewPoint.length() to the end shrinks the " / " and the temperature to 75
        // percent, leaving the dew point full size.
        Spannable wordtoSpan = new SpannableString(dewPoint + " / " + temp);

        int slashIndex = dewPoint.length();
        // show '/value' in smaller print
        wordtoSpan.setSpan(new RelativeSizeSpan(0.75f), slashIndex, wordtoSpan.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dataViews[i].setText(wordtoSpan);
      } else {
        // Locale.US keeps the digits and percent sign fixed whatever the device locale; 0.634
        // gives "63%".
        dataViews[i].setText(String.format(Locale.US, "%.0f%%", 100 * hourHumidity[h]));
      }
    }
  }

  /**
   * Shows the rounded speed with its units at 75 percent size, the weight from normalized speed,
   * and each row's arrow rotated by the bearing plus 180 modulo 360, so bearing 90 gives 270 and
   * bearing 270 gives 90.
   */
  private void showWind () {
    wind.setTextColor(buttonSelectedColor);
    selectedButton = wind;

    double[] hourWind = forecast.getHourlyValues("windSpeed", numHoursShown, isCurrent);
    double[] norm = getNormalizedValues(hourWind);

    double[] windBearing = forecast.getHourlyValues("windBearing", numHoursShown, isCurrent);
    String speedUnits = Units.windSpeedUnits();

    for (int i = 0, h = 0; h < numHoursShown; h += timeInterval, i++) {
      double bearing = windBearing[h];
      String speedStr = "" + Math.round(hourWind[h]);
      String txt = speedStr + " " + speedUnits;

      Spannable span = new SpannableString(txt);
      // show the units in smaller print
      int unitsStart = speedStr.length() + 1;
      span.setSpan(new RelativeSizeSpan(0.75f), unitsStart, speedUnits.length() + unitsStart,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      dataViews[i].setText(span);

      dataViews[i].setTypeface(typefaceWeight(norm[h], 1));
      arrowViews[i].setRotation((float) ((180 + bearing) % 360));
    }
    arrowLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Every row gets the same middle weight, since 0.5 falls in typefaceWeight's middle band; the
   * band color uses the unrounded value, so 5.7 shows 6 on the color for values below 6.
   */
  private void showUv() {
    uv.setTextColor(buttonSelectedColor);
    selectedButton = uv;

    double[] hourUv = forecast.getHourlyValues("uvIndex", numHoursShown, isCurrent);
    Typeface typeFace = typefaceWeight(0.5, 1);

    for (int i = 0, h = 0; h < numHoursShown; h += timeInterval, i++) {
      double uv = hourUv[h];
      int uvRounded = (int) Math.round(uv);
      int backgroundResId;
      if (uv < 3)
        backgroundResId = R.drawable.rounded_corner_green; // low
      else if (uv < 6)
        backgroundResId = R.drawable.rounded_corner_yellow; // moderate
      else if (uv < 8)
        backgroundResId = R.drawable.rounded_corner_orange; // high
      else if (uv < 11)
        backgroundResId = R.drawable.rounded_corner_red; // very high
      else
        backgroundResId = R.drawable.rounded_corner_violet; // extreme

      // Two spaces on each side widen the colored background beyond the digits; onClickListener
      // clears these backgrounds before another measure is drawn.
      dataViews[i].setText("  " + uvRounded + "  ");
      dataViews[i].setTypeface(typeFace);

      dataViews[i].setBackgroundResource(backgroundResId);
    }
  }

  private int dpToPx(int dp) {
    return DarkSkyUtil.dpToPx(context, dp);
  }

  /**
   * Raises pct to the power, which leaves it unchanged since every call in this class passes 1,
   * then picks one of three typeface codes by bands below 0.3, below 0.7 and the rest.
   */
  private Typeface typefaceWeight(double pct, double power) {
    Typeface tf;
    pct = Math.pow(pct, power);

    if (pct < 0.3) {
      tf = AppResources.getTypeface(context, 33);
    } else if (pct < 0.7) {
      tf = AppResources.getTypeface(context, 35);
    } else {
      tf = AppResources.getTypeface(context, 38);
    }
    return tf;
  }

  /**
   * Any index other than the eight known conditions, including UNKNOWN, yields the unknown
   * description.
   */
  public static String getSkyConditionTextToShow(Context context, int skyCondition) {
    switch (skyCondition) {
      case Timeline.CLEAR:
        return context.getString(R.string.timeline_clear_desc);
      case Timeline.PARTLY_CLOUDY:
        return context.getString(R.string.timeline_partly_cloudy_desc);
      case Timeline.MOSTLY_CLOUDY:
        return context.getString(R.string.timeline_mostly_cloudy_desc);
      case Timeline.OVERCAST:
        return context.getString(R.string.timeline_overcast_desc);

      case Timeline.LIGHT_RAIN:
        return context.getString(R.string.timeline_light_rain_desc);
      case Timeline.RAIN:
        return context.getString(R.string.timeline_rain_desc);

      case Timeline.LIGHT_SNOW:
        return context.getString(R.string.timeline_light_snow_desc);
      case Timeline.SNOW:
        return context.getString(R.string.timeline_snow_desc);

      default:
        return context.getString(R.string.timeline_unknown_desc);
    }
  }

  /**
   * Every button shares one click listener and starts in the default color.
   */
  private void initButton(TextView button) {
    if (widthDp < 360)
      button.setTypeface(AppResources.getTypeface(context, 35));
    else
      button.setTypeface(AppResources.getTypeface(context, 36));
    button.setOnClickListener(onClickListener);
    button.setTextColor(buttonDefaultColor);
  }

  /**
   * Animates the rows and clears per-row backgrounds at once, then redraws the clicked measure 500
   * ms later, while the rows are faded out.
   */
  View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // time labels shift further left for wind and dew point
      boolean windAnimation = view == wind || ((view == humidity) && (useDewPoint));
      animate(view, windAnimation);

      // Transparent backgrounds remove the colored boxes set by showUv.
      for (int i = 0; i < nTimes; i++)
        dataViews[i].setBackgroundColor(0x00ffffff);

      // A Handler built without a Looper posts to the calling thread, which for a click is the UI
      // thread.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          refreshButton(view);
        }
      }, 500);
    }
  };

  /**
   * Position, sky index and text for one caret label; hour may be fractional when it marks a run's
   * midpoint.
   */
  class SkyCondLabel {
    public float hour;
    public String text;
    public int skyIndex;

    SkyCondLabel(float hour, int skyIndex, String text) {
      this.hour = hour;
      this.skyIndex = skyIndex;
      this.text = text;
    }
  }
}
