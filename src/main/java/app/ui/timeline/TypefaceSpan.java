package app.ui.timeline;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that forces a given typeface onto text, for both measuring and drawing.
 */
public class TypefaceSpan extends MetricAffectingSpan {

  private final Typeface typeface;

  public TypefaceSpan(Typeface typeface) {
    this.typeface = typeface;
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    applyTypeface(p);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    applyTypeface(tp);
  }

  /**
   * Apply the {@link #typeface} instance to Text being drawn in this style.
   *
   * @param p The {@link Paint} to apply the Typeface to.
   */
  public final void applyTypeface(Paint p) {
    int oldStyle;
    Typeface old = p.getTypeface();
    if (old == null) {
      oldStyle = 0;
    } else {
      oldStyle = old.getStyle();
    }

    // Styles the old typeface had but the new one lacks are simulated, so bold or italic text
    // keeps its look.
    int fake = oldStyle & ~typeface.getStyle();
    if ((fake & Typeface.BOLD) != 0) {
      p.setFakeBoldText(true);
    }

    if ((fake & Typeface.ITALIC) != 0) {
      // -0.25 is the skew the Android framework itself uses for synthetic italics.
      p.setTextSkewX(-0.25f);
    }

    p.setTypeface(typeface);
  }
}
