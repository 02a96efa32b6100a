/*
 * Takes a seek bar's position as a transparency percentage and turns it into an alpha value. It
 * applies that alpha to the host fragment's background color and to its preview image, and shows
 * the percentage in the host's label.
 */
package app.debug;

import android.widget.SeekBar;

import app.util.AppResources;

import java.util.Locale;

public class AlphaSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    public final WidgetConfigureFragment host;

    public AlphaSeekBarListener(WidgetConfigureFragment host)
    {
        this.host = host;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The percentage is inverted before scaling to 0–255. Progress 0 gives alpha 255 (opaque),
        // progress 40 gives round(0.6 × 255) = 153, and progress 100 gives 0.
        int alphaValue = Math.round( (100 - progress) / 100f * 255 );
        host.bgColor = AppResources.withAlpha(alphaValue, host.bgColor);
        host.backgroundTransparencyValue.setText(String.format(Locale.getDefault(), "%d%%", progress));
        host.previewBackground.setImageAlpha(alphaValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
