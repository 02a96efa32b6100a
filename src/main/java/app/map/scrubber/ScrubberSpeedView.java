/*
 * Shows slow, medium and fast buttons, marks the tapped one with the accent color, and reports the
 * chosen Speed to an optional SpeedChangedListener. ScrubberControlView.setSpeed maps these speeds
 * to play durations.
 */
package app.map.scrubber;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import net.bravidex.darksky.R;

public final class ScrubberSpeedView extends FrameLayout {
  public SpeedChangedListener onSpeedChangedListener;

  public ScrubberSpeedView(Context context) {
    super(context, null, 0, 0);
    inflate(context, R.layout.layout_scrubber_speed, this);

    setClickable(true);

    // Derpy mechanism so taps don't propagate through the view
    setOnClickListener(NoOpClickListener.NOOP);

    slowButton = findViewById(R.id.scrubber_speed_slow);
    mediumButton = findViewById(R.id.scrubber_speed_medium);
    // Medium starts highlighted, matching ScrubberControlView's starting playDuration of 25
    // seconds.
    mediumButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent));
    fastButton = findViewById(R.id.scrubber_speed_fast);

    slowButton.setOnClickListener(v -> selectSpeed(slowButton, Speed.SLOW));
    mediumButton.setOnClickListener(v -> selectSpeed(mediumButton, Speed.MEDIUM));
    fastButton.setOnClickListener(v -> selectSpeed(fastButton, Speed.FAST));
  }

  // Highlights the chosen button and notifies the listener
  private void selectSpeed(ImageView selected, Speed speed) {
    // Clearing all three before tinting the chosen one leaves exactly one button highlighted.
    slowButton.clearColorFilter();
    mediumButton.clearColorFilter();
    fastButton.clearColorFilter();
    selected.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent));
    // With no listener the highlight still moves but the speed goes nowhere.
    if (onSpeedChangedListener != null) {
      onSpeedChangedListener.onSpeedChanged(speed);
    }
  }

  public final SpeedChangedListener getOnSpeedChangedListener() {
    return onSpeedChangedListener;
  }

  public final void setOnSpeedChangedListener(SpeedChangedListener listener) {
    onSpeedChangedListener = listener;
  }

  public enum Speed {
    SLOW,
    MEDIUM,
    FAST
  }

  public interface SpeedChangedListener {
    void onSpeedChanged(Speed speed);
  }

  public final ImageView slowButton;
  public final ImageView mediumButton;
  public final ImageView fastButton;
}
