/*
 * Renders a forecast into an off-screen bitmap of fixed pixel size: a centered title, wrapped onto
 * at most two lines, above a next-hour precipitation chart. The constructor converts the dp sizes
 * to pixels once. Render draws the text with a TextPaint, shifts the canvas down past the text,
 * and lets a PrecipChart fill the remaining height. It returns null when either size is not
 * positive.
 */
package app.ui.timeline;

import app.data.forecast.WeatherForecast;
import app.view.PrecipChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import app.util.AppResources;

public class TextBitmapRenderer {
    public final float width, height;

    public TextBitmapRenderer(float density, int widthDp, int heightDp) {
        width = AppResources.scaleByDensity(density, widthDp);
        height = AppResources.scaleByDensity(density, heightDp);
    }

    public Bitmap render(Context context, WeatherForecast forecast, int color) {
        // Guards Bitmap.createBitmap, which rejects non-positive sizes.
        if (width <= 0 || height <= 0) return null;

        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        String title = (String) AppResources.getTitleAndSummary(context, forecast, true, true).getFirst();

        Rect textBounds = new Rect(), line2Bounds = new Rect();
        int padding = AppResources.dpToPx(context, 32);
        // Text may use the full width minus 32 dp of padding on each side.
        float maxTextWidth = width - padding * 2;

        // Text
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        textPaint.setTextSize(AppResources.dpToPx(context, 11));
        String line1 = title, line2 = null;
        textPaint.getTextBounds(title, 0, title.length(), textBounds);

        // Only a title wider than the space is split. Ellipsize cuts it to fit and ends it with an
        // ellipsis when it had to truncate.
        if (title.length() > 0 && textBounds.width() > maxTextWidth) {
            line1 = (String) TextUtils.ellipsize(title, textPaint, maxTextWidth, TextUtils.TruncateAt.END);
            if (line1.length() > 0 && line1.charAt(line1.length() - 1) == '…') {
                // Break at the last space before the cut and put the rest on a second line
                int j = line1.length();
                // If the title's next character is not a space, the cut fell inside a word, so j
                // walks back to the last space in line1 (or stays at the cut if there is none).
                // Example: title "Light rain tonight" ellipsized to "Light ra…" gives j=9, whose
                // character is 'n', so j walks back to 5. Line1 becomes "Light" and line2 "rain
                // tonight".
                if (title.length() > j && title.charAt(j) != ' ') {
                    j--;
                    for (; j >= 0 && line1.charAt(j) != ' '; j--) ;
                    if (j < 0) j = line1.length();
                }
                line1 = title.substring(0, j);
                line2 = (String) TextUtils.ellipsize(title.substring(j < title.length() && title.charAt(j) == ' ' ? j + 1 : j,
                        title.length()), textPaint, maxTextWidth, TextUtils.TruncateAt.END);
                textPaint.getTextBounds(line1, 0, line1.length(), textBounds);
                textPaint.getTextBounds(line2, 0, line2.length(), line2Bounds);
            }
        }

        // Each line is centered within the padded width, rounded to whole pixels. A y of -top puts
        // line1's top at the bitmap edge, and line2 sits one line1 height lower.
        canvas.drawText(line1, padding + (int) ((Math.max(0, maxTextWidth - textBounds.width()) / 2) + 0.5f),
                -1 * textBounds.top, textPaint);
        if (line2 != null)
            canvas.drawText(line2, padding +
                    (int) ((Math.max(0, maxTextWidth - line2Bounds.width()) / 2) + 0.5f), textBounds.height() - line2Bounds.top, textPaint);

        // The chart starts half a text height below one line, or 1.5 heights below two. For
        // example, a 14 px text height gives 7 or 21 px. The chart gets whatever height is left.
        int precipMargin = (int) (((line2 == null ? 0.5f : 1.5f) * textBounds.height()) + 0.5f);
        canvas.translate(0, precipMargin);

        int chartHeight = (int) height - precipMargin;
        // Without next-hour data, the chart is fed 61 zero values.
        float[] precipValues = AppResources.hasNextHourData(forecast) ? AppResources.getMinutelyIntensities(forecast) : new float[61];
        PrecipChart precipChart = new PrecipChart(context);
        precipChart.setHorizontalRange(0, (int) width);
        precipChart.setHeight(chartHeight);
        precipChart.setValues(precipValues);
        // The grid uses the given color with alpha 128; the axis and labels use the color as is.
        int gridColor = AppResources.withAlpha(128, color);
        precipChart.gridPaint.setColor(gridColor);
        precipChart.axisPaint.setColor(color);
        precipChart.textPaint.setColor(color);
        precipChart.setTextSizeDp(9);
        // A null typeface resets the chart labels to the default font.
        precipChart.textPaint.setTypeface(null);

        precipChart.setPrecipColor(context, forecast, false);
        precipChart.draw(canvas);

        return bitmap;
    }
}
