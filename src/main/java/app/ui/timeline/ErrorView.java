/*
 * A frame layout that switches between a progress spinner and an error message with an optional
 * try-again button. A try-again click shows the spinner, hides the message and then calls the
 * registered listener. showErrorText reverses that swap after a half-second delay. setErrorType
 * chooses the message text and whether the button is visible.
 */
package app.ui.timeline;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyButton;

public class ErrorView extends FrameLayout {

  public View progressBar;
  public View errorTextContainer;
  public TextView errorText;
  public DarkSkyButton tryAgainButton;

  public OnClickListener tryAgainListener;

  /**
   * Starts as null, so the first setErrorType call always applies its texts and visibility.
   */
  public ErrorType errorType;

  public ErrorView(Context context) {
    super(context);
    inflate(context, R.layout.view_forecast_error, this);

    progressBar = findViewById(R.id.progress_bar);
    errorTextContainer = findViewById(R.id.error_text_container);
    errorText = findViewById(R.id.forecast_eror_text);

    tryAgainButton = (DarkSkyButton) findViewById(R.id.try_again_button);
    // With no listener set, the click does nothing at all, and the spinner and message keep their
    // current state.
    tryAgainButton.setOnClickListener(v -> {
      if (tryAgainListener != null) {
        progressBar.setVisibility(VISIBLE);
        errorTextContainer.setVisibility(INVISIBLE);
        tryAgainListener.onClick(v);
      }
    });
  }

  public void showErrorText() {
    // Posting through progressBar delays the swap by 500 ms, so the spinner stays visible briefly
    // even when the failure arrives at once.
    progressBar.postDelayed(() -> {
      progressBar.setVisibility(INVISIBLE);
      errorTextContainer.setVisibility(VISIBLE);
    }, 500);
  }

  public void setErrorType(ErrorType errorType) {
    // Setting the same type again returns without touching the views.
    if (errorType != this.errorType) {
      this.errorType = errorType;
      switch (this.errorType) {
        case FORECAST_ERROR:
          if (errorText != null) {
            errorText.setText(R.string.unable_to_get_forecast);
          }
          if (tryAgainButton != null) {
            tryAgainButton.setText(R.string.try_again);
            tryAgainButton.setVisibility(VISIBLE);
          }
          break;
        case LOCATION_ERROR:
          if (errorText != null) {
            errorText.setText(R.string.unable_to_get_location);
          }
          if (tryAgainButton != null) {
            // The button is hidden for location errors, and FORECAST_ERROR shows it again.
            tryAgainButton.setVisibility(GONE);
          }
          break;
      }
    }
  }

  public void setTryAgainOnClickListener(OnClickListener onClickListener) {
    tryAgainListener = onClickListener;
  }

  public enum ErrorType {
    FORECAST_ERROR,
    LOCATION_ERROR
  }

}
