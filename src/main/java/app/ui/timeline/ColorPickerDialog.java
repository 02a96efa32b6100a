/*
 * Shows a dialog with three seek bars that edit the red, green and blue channels of a starting
 * color. Each bar change writes its channel field and refreshes a swatch and a hex label through
 * updatePreview. Pressing the done button passes the three channels to the listener and closes the
 * dialog. Alpha is dropped when the color is split and is never reported.
 */
package app.ui.timeline;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import net.bravidex.darksky.R;

public class ColorPickerDialog extends Dialog {

  /**
   * Channel values from 0 to 255, seeded by the constructor and then overwritten by the seek bar
   * callbacks.
   */
  public int red;
  public int green;
  public int blue;

  public View colorPreview;
  public TextView hexValue;

  public OnColorSelectedListener listener;

  /**
   * The alpha byte of color is discarded; only the three channels are kept.
   */
  public ColorPickerDialog(Context context, int color, OnColorSelectedListener listener) {
    super(context);
    red = Color.red(color);
    green = Color.green(color);
    blue = Color.blue(color);
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_color_picker_dialog);

    // Reports the channel values as they stand when the button is pressed; a null listener just
    // closes the dialog.
    findViewById(R.id.done_button).setOnClickListener(v -> {
      if (listener != null) {
        listener.onColorSelected(red, green, blue);
      }
      dismiss();
    });

    colorPreview = findViewById(R.id.color_preview);
    hexValue = findViewById(R.id.hex_value);


    SeekBar redSeekBar = findViewById(R.id.red_seekbar);
    SeekBar greenSeekBar = findViewById(R.id.green_seekbar);
    SeekBar blueSeekBar = findViewById(R.id.blue_seekbar);

    // A maximum of 255 makes each bar's progress equal to a channel value.
    redSeekBar.setMax(0xFF);
    greenSeekBar.setMax(0xFF);
    blueSeekBar.setMax(0xFF);

    // The listeners are not attached yet, so these calls do not trigger updatePreview; the
    // explicit call at the end of onCreate covers the first render.
    redSeekBar.setProgress(red);
    greenSeekBar.setProgress(green);
    blueSeekBar.setProgress(blue);

    redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Runs for programmatic changes as well as user drags, because fromUser is not checked.
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        red = progress;
        updatePreview();
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
      }
    });

    greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        green = progress;
        updatePreview();
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing

      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
      }
    });

    blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        blue = progress;
        updatePreview();
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
      }
    });

    updatePreview();
  }

  /**
   * Needs the views assigned in onCreate. Example: red 255, green 128, blue 0 gives 0xFFFF8000;
   * masking with 0xFFFFFF removes alpha and the label reads "#FF8000".
   */
  public final void updatePreview() {
    int color = Color.rgb(red, green, blue);
    hexValue.setText(String.format(Locale.getDefault(), "#%06X", (0xFFFFFF & color)));
    colorPreview.setBackgroundColor(color);
  }

  /**
   * Receives the channels separately, each from 0 to 255, rather than as a packed color.
   */
  public interface OnColorSelectedListener {

    void onColorSelected(int red, int green, int blue);

  }

}
