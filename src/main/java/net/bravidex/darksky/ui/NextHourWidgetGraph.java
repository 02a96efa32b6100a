/*
 * Builds a widget bitmap of a fixed pixel size that has one or two centred lines of forecast text
 * above a next-hour intensity graph. Text that is too wide is split at a word boundary onto a
 * second line, and that line is ellipsized if it still does not fit. The canvas is then shifted
 * down past the text, and NextHourGraphBuilder draws the graph into the remaining height. Text and
 * axis colours follow the widget theme setting.
 */
package net.bravidex.darksky.ui;

import app.util.AppResources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;

import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;

public class NextHourWidgetGraph {

	private static final String TAG = "NextHourWidgetGraph";
	/**
	 * Pixel sizes computed once from density and dp. A value of zero or below makes
	 * applyForecastImage return null.
	 */
	private float width = 0;
	private float height;

	public NextHourWidgetGraph(float density, int widthDp, int heightDp) {
		width = DarkSkyUtil.dpToPx(density, widthDp);
		height = DarkSkyUtil.dpToPx(density, heightDp);
	}

	@Nullable
	public Bitmap applyForecastImage(Context context, Forecast forecast) {
		Bitmap bitmap = null;

		if (width <= 0 || height <= 0) {
			DLog.e(TAG, ":plotData width and height must be > 0 w=" + width
					+ ", h=" + height);
		} else {
			// Nothing is drawn when the size guard above fails, and the method then returns null.
			bitmap = Bitmap.createBitmap((int) width, (int) height,
					Bitmap.Config.ARGB_4444);

			Canvas canvas = new Canvas(bitmap);

			String desc;
			// The current summary is used only when at least 60 minutely entries exist and no
			// next-hour precipitation is reported; otherwise the next-hour text is used.
			if (forecast.minutelyData.length >= 60
					&& !forecast.isNextHourPrecip()) {
				desc = forecast.current.summary;
			} else {
				desc = forecast.nextHourText();
			}

			final int titleColor = getArgbColorForTheme(255);
			// horizontal padding on each side of the description text
			final int textPadding = DarkSkyUtil.dpToPx(context, 32);
			// For a 300-pixel width and 32-pixel padding, the text may span 236 pixels.
			final float textWidthFloat = (float) (width - (textPadding * 2));

			TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			tp.setStyle(Paint.Style.FILL);

			final int titleTextSize = DarkSkyUtil.dpToPx(context, 11);

			tp.setColor(titleColor);
			tp.setTypeface(AppResources.getTypeface(context, 3));
			tp.setTextSize(titleTextSize);

			Rect descTextBounds1 = new Rect();
			Rect descTextBounds2 = new Rect();
			String descText1 = desc;
			String descText2 = null;

			tp.getTextBounds(desc, 0, desc.length(), descTextBounds1);

			// Wrapping is tried only for non-empty text wider than the text area.
			if (desc.length() > 0 && descTextBounds1.width() > textWidthFloat) {
				descText1 = (String) TextUtils.ellipsize(desc, tp,
						(float) textWidthFloat, TextUtils.TruncateAt.END);

				// A split is made only when ellipsize actually truncated the text, shown by its
				// trailing ellipsis character.
				if (descText1.length() > 0
						&& descText1.charAt(descText1.length() - 1) == '…') {
					int index = descText1.length();
					// The split is mid-word when the character of desc at the cut position is not
					// a space.
					boolean splitMidWord = desc.length() > index
							&& desc.charAt(index) != ' ';

					if (splitMidWord) {
						// Walks back to the last space in the first line so the word moves whole
						// onto the second line. If no space is found, the cut stays where it was.
						for (int i = index - 1; i >= 0; i--) {
							if (descText1.charAt(i) == ' ') {
								index = i;
								break;
							}
						}
					}

					descText1 = desc.substring(0, index);
					// A space at the cut is skipped so the second line does not begin with one.
					if (index < desc.length() && desc.charAt(index) == ' ') {
						index += 1;
					}
					descText2 = desc.substring(index, desc.length());

					// The second line is ellipsized on its own, so text longer than two lines is
					// cut off there.
					descText2 = (String) TextUtils.ellipsize(descText2, tp,
							(float) textWidthFloat, TextUtils.TruncateAt.END);

					tp.getTextBounds(descText1, 0, descText1.length(),
							descTextBounds1);
					tp.getTextBounds(descText2, 0, descText2.length(),
							descTextBounds2);
				}

			}

			// Centres the line within the padded area, rounding half up. A line wider than the
			// area gets offset 0.
			int textxPos = (int) (Math.max(0, textWidthFloat
					- descTextBounds1.width())
					/ 2.0f + 0.5f); // 0.5f for int rounding
			// Negating the top of the bounds (a negative value) puts the tops of the glyphs at y =
			// 0.
			float textyPos = descTextBounds1.top * -1;
			canvas.drawText(descText1, textPadding + textxPos, textyPos, tp);
			if (descText2 != null) {
				textxPos = (int) (Math.max(0, textWidthFloat
						- descTextBounds2.width())
						/ 2.0f + 0.5f); // 0.5f for int rounding
				// The second baseline sits one first-line height below, so its glyph tops start
				// where the first line's bounds end.
				textyPos = descTextBounds1.height() - descTextBounds2.top;
				canvas.drawText(descText2, textPadding + textxPos, textyPos, tp);
			}

			// With a line height of 20, two lines give an offset of 30 and one line gives 10.
			int verticalOffset = (int) (descText2 != null ? (1.5f * descTextBounds1
					.height()) + 0.5f : (0.5f * descTextBounds1.height()) + 0.5f);
			// The canvas is shifted down and the graph bottom is reduced by the same offset, so
			// the graph fills the rest of the bitmap.
			canvas.translate(0, verticalOffset);
			new NextHourGraphBuilder(context)
					.setX(0, (int) width)
					.setY((int) height - verticalOffset)
					.setIntensities(forecast.generateMinutelyIntensities())
					.setTopAxisColor(getArgbColorForTheme(128))
					.setBottomAxisColor(titleColor)
					.setLabelTextColor(titleColor)
					.setLabelTextSize(9)
					.setGraphColor(Color.argb(240, 67, 161, 235))
					.drawGraph(canvas);
		}

		return bitmap;
	}

	/**
	 * Compared without regard to case: the two white themes and any unknown theme give white, and
	 * the two black themes give black, each with the given alpha.
	 */
	private int getArgbColorForTheme(int alpha) {
		if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0) {
			return Color.argb(alpha, 255, 255, 255);
		} else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0) {
			return Color.argb(alpha, 0, 0, 0);
		} else if (Settings.getWidgetTheme().compareToIgnoreCase(
				"Black Transparent") == 0) {
			return Color.argb(alpha, 0, 0, 0);
		} else if (Settings.getWidgetTheme().compareToIgnoreCase(
				"White Transparent") == 0) {
			return Color.argb(alpha, 255, 255, 255);
		}
		return Color.argb(alpha, 255, 255, 255); // default white
	}

}
