package app.ui.timeline;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppResources;

import g.a.k.k_2;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

/**
 * Dialog builder that sets its message view's font, size and padding itself.
 */
public class AlertBuilder extends k_2.a_2 {

  /**
   * A textSize of 0 or less means the alert_dialog_button_title_size dimension is used instead.
   */
  public int textSizeUnit = 0;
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
  public k_2.a_2 a(CharSequence message) {
    // A null or empty message adds no view at all.
    if (message != null && message.length() > 0) {
      createTextView().setText(message);
    }
    return this;
  }

  @Override
  public k_2.a_2 b(int messageId) {
    createTextView().setText(a.a.getString(messageId));
    return this;
  }

  public final DarkSkyTextView createTextView() {
    DarkSkyTextView tv = new DarkSkyTextView(a.a);
    if (textSize > 0) {
      tv.setTextSize(textSizeUnit, textSize);
    } else {
      tv.setTextSize(
          TypedValue.COMPLEX_UNIT_PX, a.a.getResources().getDimensionPixelSize(R.dimen.alert_dialog_button_title_size)
      );
    }
    tv.setTypeface(AppResources.getTypeface(a.a, 4));
    int hPadding = AppResources.dpToPx(a.a, 20);
    tv.setPadding(hPadding, (AppResources.dpToPx(a.a, 16)), hPadding, 0);
    // Stored as the builder's view for the dialog; each call replaces the previous one.
    a.g = tv;
    return tv;
  }

  public k_2 b() {
    k_2 ad = super.b();

    if (ad != null) {
      TextView tv = ad.findViewById(android.R.id.message);
      if (tv != null) {
        // Styles the dialog's own message view; the view from createTextView gets its font there.
        tv.setTypeface(AppResources.getTypeface(a.a, 3));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the raw pixel sizes from
        // getDimensionPixelSize.
        tv.setTextSize(0, a.a.getResources().getDimensionPixelSize(R.dimen.default_text_size));
      }

      Typeface boldTypeface = AppResources.getTypeface(a.a, 4);

      int buttonTextSize = a.a.getResources().getDimensionPixelSize(R.dimen.alert_dialog_button_text_size);

      // button1, button2 and button3 are the positive, negative and neutral ids; any missing
      // button is skipped.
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
