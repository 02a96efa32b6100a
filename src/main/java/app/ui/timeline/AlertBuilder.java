/*
 * Builds an AlertDialog whose title is a styled DarkSkyTextView instead of the default title.
 * Calling setTitle with text routes through createTextView, which installs that view as the custom
 * title. show() then restyles the built dialog's message text and its three standard buttons.
 * Title size comes from textSizeUnit and textSize when textSize is positive, otherwise from a
 * dimension resource.
 */
package app.ui.timeline;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppResources;

import androidx.appcompat.app.AlertDialog;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

public class AlertBuilder extends AlertDialog.Builder {

  /**
   * Unit passed to setTextSize together with textSize; it only matters when textSize is above 0.
   */
  public int textSizeUnit = 0;
  /**
   * A value of 0 or below makes createTextView fall back to the alert_dialog_button_title_size
   * dimension in pixels.
   */
  public float textSize = 0;

  public AlertBuilder(Context context) {
    super(context);
  }

  public AlertBuilder(Context context, int textSizeUnit, float textSize) {
    super(context);
    this.textSizeUnit = textSizeUnit;
    this.textSize = textSize;
  }

  @Override
  public AlertDialog.Builder setTitle(CharSequence message) {
    // A null or empty title creates no custom title view, so the builder keeps whatever title it
    // already had.
    if (message != null && message.length() > 0) {
      createTextView().setText(message);
    }
    return this;
  }

  @Override
  public AlertDialog.Builder setTitle(int messageId) {
    createTextView().setText(getContext().getString(messageId));
    return this;
  }

  /**
   * Each call builds a new view with the current size fields and registers it as the custom title,
   * so any title set earlier is replaced.
   */
  public final DarkSkyTextView createTextView() {
    DarkSkyTextView tv = new DarkSkyTextView(getContext());
    if (textSize > 0) {
      tv.setTextSize(textSizeUnit, textSize);
    } else {
      tv.setTextSize(
          TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_button_title_size)
      );
    }
    tv.setTypeface(AppResources.getTypeface(getContext(), 4));
    // 20 dp on the left and right and 16 dp on top, converted to pixels for the current display
    // density.
    int hPadding = AppResources.dpToPx(getContext(), 20);
    tv.setPadding(hPadding, (AppResources.dpToPx(getContext(), 16)), hPadding, 0);
    // Set as the dialog's custom title view; each call replaces the previous one.
    setCustomTitle(tv);
    return tv;
  }

  @Override
  public AlertDialog show() {
    // Styling happens after super.show() because the message and button views exist only once the
    // dialog has been shown.
    AlertDialog ad = super.show();

    if (ad != null) {
      TextView tv = ad.findViewById(android.R.id.message);
      if (tv != null) {
        tv.setTypeface(AppResources.getTypeface(getContext(), 3));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel value that
        // getDimensionPixelSize returns.
        tv.setTextSize(0, getContext().getResources().getDimensionPixelSize(R.dimen.default_text_size));
      }

      Typeface boldTypeface = AppResources.getTypeface(getContext(), 4);

      int buttonTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_button_text_size);

      // button1, button2 and button3 are the platform ids for the positive, negative and neutral
      // buttons; a button that was never set may be absent, hence the null checks.
      Button positiveButton = ad.findViewById(android.R.id.button1);
      if (positiveButton != null) {
        positiveButton.setTypeface(boldTypeface);
        positiveButton.setTextSize(0, buttonTextSize);
      }


      Button negativeButton = ad.findViewById(android.R.id.button2);
      if (negativeButton != null) {
        negativeButton.setTypeface(boldTypeface);
        negativeButton.setTextSize(0, buttonTextSize);
      }

      Button neutralButton = ad.findViewById(android.R.id.button3);
      if (neutralButton != null) {
        neutralButton.setTypeface(boldTypeface);
        neutralButton.setTextSize(0, buttonTextSize);
      }

    }

    return ad;
  }
}
