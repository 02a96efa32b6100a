/*
 * Renders up to 24 hourly forecast points as a row of colored bars into a new bitmap. Each bar's
 * color comes from the hour's condition index, and runs of the same condition get a centred label
 * with a precipitation percentage when it fits. Dividers, hour labels and temperature labels sit
 * under the bars, and temperatures can be faded by alpha from coldest to warmest. Configuration is
 * set through public fields and chained setters before drawForecast is called; the Paint, Rect and
 * Date objects are reused between calls, so an instance must not draw from two threads at once.
 */
package app.ui.timeline;

import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;
import app.util.AppResources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;

public class ForecastGraphRenderer {
  
  public final Context context;

  /**
   * Scratch bounds reused for every text measurement; it holds only the most recent measurement.
   */
  public final Rect textBounds;
  /**
   * Reused for each hour to format the time label without allocating a new Date.
   */
  public final Date date;
  public final SimpleDateFormat timeFormat;
  
  /**
   * Holds the forecast passed to the most recent drawForecast call.
   */
  public WeatherForecast forecast;
  
  public boolean drawOutline = false;
  public boolean colorizeTemps = true;
  public boolean useApparent = false;

  /**
   * Fraction of the height minus padding given to the bars; for example a height of 200 with
   * padding 0 gives floor(200 * 0.4) = 80 px.
   */
  public float heightRatio = 0.4f;
  public final int columnSpacing;
  public int labelSpacing;
  public int tempOffset;
  public int timeTextHeight;
  public int tempTextHeight;
  public int graphHeight;
  /**
   * Starts at 0; drawForecast adds 2 dp of extra bitmap height when padding is 0.
   */
  public int padding;
  public final int cornerRadius;

  public int primaryColor = 0xFF1F1F1F;
  public int secondaryColor = 0xFF6F6F6F;
  /**
   * Drawn under each bar only when drawOutline is true.
   */
  public int outlineColor = 0xFFFFFFFF;

  /**
   * Indexed by the icon code from AppResources.getConditionIndex; the order of this list must match that
   * code.
   */
  public final int[] iconColors;

  /**
   * Transparent by default, in which case drawForecast draws no rounded background.
   */
  public final Paint backgroundPaint;

  public final Paint fillPaint;
  public final TextPaint precipPaint;
  public final TextPaint timePaint;
  public final TextPaint tempPaint;

  public ForecastGraphRenderer(Context context) {
    this.context = context;
    date = new Date();
    textBounds = new Rect();
    timeFormat = AppResources.createHourFormat();

    columnSpacing = AppResources.dpToPx(context, 10);
    labelSpacing = AppResources.dpToPx(context, 3);
    tempOffset = labelSpacing;
    // Upper bound for bar corner rounding; drawForecast shrinks it for bars too small to fit it.
    cornerRadius = AppResources.dpToPx(context, 4);

    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    backgroundPaint.setColor(Color.TRANSPARENT);

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);

    precipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    precipPaint.setTextSize(AppResources.dpToPx(context, 11));
    precipPaint.setStyle(Paint.Style.FILL);
    
    timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    timePaint.setTextSize(AppResources.dpToPx(context, 13));
    timePaint.setStyle(Paint.Style.FILL);
    timePaint.setColor(primaryColor);

    tempPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    tempPaint.setTextSize(AppResources.dpToPx(context, 15));
    tempPaint.setStyle(Paint.Style.FILL);
    tempPaint.setColor(primaryColor);

    // Line heights from the font's ascent and descent, used to stack the time and temperature
    // rows.
    timeTextHeight = Math.round(timePaint.descent() - timePaint.ascent());
    tempTextHeight = Math.round(tempPaint.descent() - tempPaint.ascent());

    iconColors = new int[] {
        ContextCompat.getColor(context, R.color.default_clear),
        ContextCompat.getColor(context, R.color.default_partly_cloudy),
        ContextCompat.getColor(context, R.color.default_mostly_cloudy),
        ContextCompat.getColor(context, R.color.default_overcast),
        ContextCompat.getColor(context, R.color.default_light_rain),
        ContextCompat.getColor(context, R.color.default_rain),
        ContextCompat.getColor(context, R.color.default_light_snow),
        ContextCompat.getColor(context, R.color.default_snow),
        ContextCompat.getColor(context, R.color.default_light_sleet),
        ContextCompat.getColor(context, R.color.default_sleet)
    };
  }

  /**
   * Each setter returns this so calls can be chained before drawForecast.
   */
  public ForecastGraphRenderer setColorized(boolean colorized) {
    this.colorizeTemps = colorized;
    return this;
  }

  public ForecastGraphRenderer setSecondaryColor(int color) {
    this.secondaryColor = color;
    return this;
  }
  public ForecastGraphRenderer setTimeColor(int color) {
    timePaint.setColor(color);
    return this;
  }
  /**
   * Also the base color for temperature labels; timePaint keeps the color it was given in the
   * constructor unless setTimeColor is called.
   */
  public ForecastGraphRenderer setTextColor(int color) {
    primaryColor = color;
    tempPaint.setColor(color);
    return this;
  }

  public Bitmap drawForecast(WeatherForecast forecast, int width, int height) {
    // Returns null instead of a bitmap when there are fewer than 12 hours or the size is not
    // positive.
    if (forecast == null || forecast.hourly.length < 12 || width <= 0 || height <= 0) {
      return null;
    }

    this.forecast = forecast;

    graphHeight = (int) Math.floor((height - (padding * 2)) * heightRatio);

    // Times are formatted in the forecast's own time zone, not the device's zone.
    timeFormat.setTimeZone(TimeZone.getTimeZone(this.forecast.timezone));

    // The loops index hourly[i + 1], so dataPoints stays one below the array length; index 0 is skipped.
    final int dataPoints = Math.min(24, forecast.hourly.length - 1);
    final int contentWidth = width - (padding * 2);

    // Integer division leaves a remainder; with contentWidth 1000 and 24 points each bar is 41 px
    // wide, 16 px are left over, and startX later splits that as 8 px on each side.
    final int graphSegWidth = contentWidth / dataPoints;
    final float timeFlagHeight = columnSpacing / 3f;
    final float tempFlagHeight = columnSpacing / 2f;

    // Total height of the bars, the two flag lines, the time row, the spacings and the temperature
    // row plus padding.
    final float contentHeight = (padding * 2)
            + graphHeight + tempFlagHeight + timeFlagHeight
            + timeTextHeight + labelSpacing + tempOffset + tempTextHeight;

    // Capped at the requested height, so when the content is taller the lower rows are clipped
    // rather than the bitmap growing.
    int bitmapHeight = (int) Math.min(height, Math.ceil(
            contentHeight + (padding == 0 ? AppResources.dpToPx(context, 2) : 0)
    ));

    Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);


    // Rounded min and max over hourly[1] up to hourly[dataPoints - 1] set the range that the alpha
    // scale below normalises against.
    double minTemp = Math.round(forecast.hourly[1].getTemperature(useApparent));
    double maxTemp = Math.round(forecast.hourly[1].getTemperature(useApparent));
    for (int i = 2; i < dataPoints; i++) {
      double hourTemp = Math.round(forecast.hourly[i].getTemperature(useApparent));
      minTemp = Math.min(minTemp, hourTemp);
      maxTemp = Math.max(maxTemp, hourTemp);
    }

    // -1 matches no condition index, so the first bar never counts as continuing an earlier group.
    int currentIcon = -1;
    double currentPrecip = forecast.hourly[1].precipProbability;
    int groupStart = 1;

    int segCount = dataPoints;
    int startX = (int) ((width - (segCount * graphSegWidth)) / 2f);

    // Centres the content vertically whenever the bitmap is taller than the content.
    int y = padding + (int) Math.max(0, (bitmapHeight - contentHeight) / 2f);

    if (backgroundPaint != null && backgroundPaint.getColor() != Color.TRANSPARENT) {
      canvas.drawRoundRect(0, 0, width, bitmapHeight, cornerRadius, cornerRadius, backgroundPaint);
    }

    for (int i = 0; i < segCount; i++) {
      DataPoint dataPoint = this.forecast.hourly[i + 1];

      float graphLeft = startX + (i * graphSegWidth);
      float graphTop = y;
      float temp = Math.round(dataPoint.getTemperature(useApparent));
      int iconCode = AppResources.getConditionIndex(dataPoint);
      float graphRight = graphLeft + graphSegWidth;
      float graphBottom = y + graphHeight;

      float left = graphLeft;
      float right = graphRight;
      float bottom = graphBottom;
      float top = graphTop;

      float rx = cornerRadius;
      float ry = cornerRadius;

      boolean startOfSegment = (i == 0);
      boolean endOfSegment = (i == segCount - 1);

      Path path = new Path();

      // Radii are clamped to half the bar width and height so opposite corners cannot overlap.
      if (rx < 0) rx = 0;
      if (ry < 0) ry = 0;
      float width2 =  right - left;
      float height2 =  bottom - top;
      if (rx > width2/2) rx = width2/2;
      if (ry > height2/2) ry = height2/2;
      float widthMinusCorners = (width2 - (2 * rx));
      float heightMinusCorners = (height2 - (2 * ry));

      // The last bar gets rounded right corners, the first rounded left corners.
      if (endOfSegment) {

      // Starts on the right edge below the corner and runs counter-clockwise; only the right
      // corners are curved and the left side stays square so it meets the previous bar.
      path.moveTo(right, top + ry);

      // top right corner
      path.rQuadTo(0, -ry, -rx, -ry);
      // top line
      path.rLineTo(-widthMinusCorners, 0);
      path.rLineTo(-rx, 0);
      // left line
      path.rLineTo(0, height2);
      // bottom line
      path.rLineTo(rx, 0);
      path.rLineTo(widthMinusCorners, 0);
      // bottom right corner
      path.rQuadTo(rx, 0, rx, -ry);

    } else

    if (startOfSegment) {
      // Mirrors the last bar: the left corners are curved and the right side stays square.
      path.moveTo(right, top);
      // top line
      path.rLineTo(-rx, 0);
      path.rLineTo(-widthMinusCorners, 0);
      // top left corner
      path.rQuadTo(-rx, 0, -rx, ry);
      // left line
      path.rLineTo(0, heightMinusCorners);
      // bottom left corner
      path.rQuadTo(0, ry, rx, ry);
      // bottom line
      path.rLineTo(rx, 0);
      path.rLineTo(widthMinusCorners, 0);
      // right line
      path.rLineTo(0, -height2);

    } else {

      // Middle bars are plain rectangles so neighbouring bars join with no gaps.
      path.moveTo(right, top);
      // top line
      path.rLineTo(-width2, 0);
      // left line
      path.rLineTo(0, height2);
      // bottom line
      path.rLineTo(width2, 0);
      // right line
      path.rLineTo(0, -height2);

    }

      path.close();

      if (drawOutline) {
        fillPaint.setColor(outlineColor);
        canvas.drawPath(path, fillPaint);
      }

      // iconCode indexes iconColors directly, so it must lie between 0 and 9.
      fillPaint.setColor(iconColors[iconCode]);

      canvas.drawPath(path, fillPaint);


      // When the condition changes, the group that just ended is labelled with its right edge at
      // this bar's left edge. Example: bars 0 to 3 share a condition and bar 4 differs; at i = 4
      // groupStart is 1 and groupEnd is 5, giving a length of 4, and the next group starts at
      // hourly index 5, which is bar 4.
      if (i > 0 && currentIcon != iconCode) {
        drawPrecipLabel(canvas, currentIcon, currentPrecip, top, groupStart, i + 1, graphSegWidth, graphLeft);

        currentPrecip = dataPoint.precipProbability;
        groupStart = i + 1;
      } else if (i == dataPoints - 1) {
        // On the last bar with no change, the open group is closed one hour further along with
        // graphRight as its edge, so the final run is labelled too.
        drawPrecipLabel(canvas, currentIcon, currentPrecip, top, groupStart, i + 2, graphSegWidth, graphRight);
      }

      if (currentIcon == iconCode) {
        // A group reports the highest precipitation probability among its hours.
        currentPrecip = Math.max(currentPrecip, dataPoint.precipProbability);
      }

      date.setTime(dataPoint.time);
      String timeText = timeFormat.format(date);
      timePaint.getTextBounds(timeText, 0, timeText.length(), textBounds);

      float flagStartY = y + graphHeight + timeFlagHeight;

      // (i - 2) % 4 is 0 only for i = 2, 6, 10, 14, 18 and 22, so every fourth hour gets a label
      // centred on the bar's left edge, as long as half the label lies inside the bitmap.
      if ((i - 2) % 4 == 0 && graphLeft + (textBounds.width() / 2f) < width) {
        flagStartY = drawDivider(canvas, graphLeft, flagStartY, tempFlagHeight);

        float tempTextX = graphLeft - textBounds.width() / 2f;

        flagStartY += labelSpacing;
        canvas.drawText(timeText, tempTextX, (flagStartY - timePaint.ascent()), timePaint);

        flagStartY += timeTextHeight;

        int tempColor = primaryColor;

        // Normalises the hour's temperature to a 0..1 fraction of the range.
        float tempDiff = (float) (( ((double)temp) - minTemp) / (maxTemp - minTemp));

        // Colder hours are drawn with a lower alpha.
        if (colorizeTemps) {
          // The fraction is mapped onto an alpha from 101 to 255; for example 0.5 gives round(77 +
          // 101) = 178.
          tempDiff = Math.round((tempDiff * 154) + 101);
          tempColor = androidx.core.graphics.ColorUtils.setAlphaComponent(tempColor, Math.round(tempDiff));
        }

        tempPaint.setColor(tempColor);

        String tempLabel = AppResources.formatTemperature(temp);

        // The label is measured without its last character, so centring ignores that trailing
        // character.
        tempPaint.getTextBounds(tempLabel, 0, tempLabel.length() - 1, textBounds);
        tempTextX = graphLeft - textBounds.width() / 2f;
        canvas.drawText(tempLabel, tempTextX, (flagStartY - tempPaint.ascent()) + tempOffset, tempPaint);

      } else if (i > 0 && i <= segCount - 1) {
        drawDivider(canvas, graphLeft, flagStartY, tempFlagHeight / 2f);
      }

      // Updated last so the grouping checks above compare against the previous bar's condition.
      currentIcon = iconCode;
    }

    return bitmap;
  }

  /**
   * groupStart and groupEnd are hourly indices; groups of two hours or fewer get no label. The
   * condition label is used whole when it fits, otherwise only the percentage, otherwise nothing.
   */
  public final void drawPrecipLabel(Canvas canvas, int icon, double percip, float top, int groupStart, int groupEnd, int graphSegWidth, float groupRight) {
    int groupLength = groupEnd - groupStart;
    if (groupLength > 2) {
      float segmentWidth = groupLength * graphSegWidth;
      String label = AppResources.getConditionLabel(context, icon);
      boolean hasPrecip = false;

      // rain, snow and sleet icons
      switch (icon) {
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          hasPrecip = true;
          break;
      }

      String percipLabel = null;

      // Example: percip 0.37 rounds to 37 and the label gets " (37%)" appended; a probability of 0
      // adds nothing.
      if (hasPrecip && percip > 0) {
        int percipPercent = (int) Math.round(percip * 100);
        percipLabel = String.format(Locale.US, "%d%%", percipPercent);
        label += " (" + percipLabel + ")";
      }

      precipPaint.getTextBounds(label, 0, label.length(), textBounds);

      // Needs 2 px of slack; when the full label does not fit, textBounds is remeasured on the
      // percentage alone so the centring below uses that width.
      if (segmentWidth < textBounds.width() + 2) {
        if (percipLabel != null) {
          precipPaint.getTextBounds(percipLabel, 0, percipLabel.length(), textBounds);
          if (segmentWidth < textBounds.width() + 2) {
            percipLabel = null;
          }
        } else {
          percipLabel = null;
        }
      } else {
        percipLabel = label;
      }

      if (percipLabel != null) {
        // groupRight is the group's right edge, so the text is centred in the span to its left.
        float textX = groupRight - textBounds.width() - ((segmentWidth - textBounds.width()) / 2f);
        // Subtracting half of descent plus ascent puts the text's vertical centre in the middle of
        // the bar.
        float textY = top + (graphHeight / 2) - ((precipPaint.descent() + precipPaint.ascent()) / 2f);

        // dark text on the light bar colors, white on the others
        precipPaint.setColor(
            (icon == 0 || icon == 1 || icon == 2 || icon == 4 || icon == 8)
                ? 0xFF464F4F : 0xFFFFFFFF
        );
        canvas.drawText(percipLabel, textX, textY, precipPaint);
      }
    }
  }

  /**
   * Draws a vertical line in secondaryColor and returns its bottom y so the caller can stack the
   * next row below it.
   */
  public final float drawDivider(Canvas canvas, float x, float y, float height) {
    float endY = y + height;
    fillPaint.setColor(secondaryColor);
    canvas.drawLine(x, y, x, endY, fillPaint);
    return endY;
  }

}
