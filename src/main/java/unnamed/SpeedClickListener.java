package unnamed;

import android.view.View;

import support.core.content.ColorResources;

import weather.core.app.map.playback.PlaybackSpeedView;

import net.bravidex.darksky.R;

/**
 * Click handler for a playback speed button. speedIndex 0, 1 and 2 select SLOW, MEDIUM and FAST on
 * the PlaybackSpeedView held in speedControl.
 */
public final class SpeedClickListener implements View.OnClickListener {
    public final int speedIndex;
    public final Object speedControl;

    /**
     * obj must be a PlaybackSpeedView, because every branch casts it. i should be 0, 1 or 2.
     */
    public SpeedClickListener(int i, Object obj) {
        this.speedIndex = i;
        this.speedControl = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.speedIndex;
        // Each branch tints the chosen button with the accent colour and clears the other two
        // filters with 0 before notifying, so exactly one button stays highlighted.
        if (i != 0) {
            if (i == 1) {
                PlaybackSpeedView speedView = (PlaybackSpeedView) this.speedControl;
                speedView.mediumButton.setColorFilter(ColorResources.getColor(speedView.getContext(), R.color.accent));
                ((PlaybackSpeedView) this.speedControl).slowButton.setColorFilter(0);
                ((PlaybackSpeedView) this.speedControl).fastButton.setColorFilter(0);
                PlaybackSpeedView.SpeedChangedListener listener = ((PlaybackSpeedView) this.speedControl).getOnSpeedChangedListener();
                // The listener is optional. Without one, only the button tints change.
                if (listener != null) {
                    listener.onSpeedChanged(PlaybackSpeedView.Speed.MEDIUM);
                    return;
                }
                return;
            } else if (i == 2) {
                PlaybackSpeedView speedView = (PlaybackSpeedView) this.speedControl;
                speedView.fastButton.setColorFilter(ColorResources.getColor(speedView.getContext(), R.color.accent));
                ((PlaybackSpeedView) this.speedControl).mediumButton.setColorFilter(0);
                ((PlaybackSpeedView) this.speedControl).slowButton.setColorFilter(0);
                PlaybackSpeedView.SpeedChangedListener listener = ((PlaybackSpeedView) this.speedControl).getOnSpeedChangedListener();
                if (listener != null) {
                    listener.onSpeedChanged(PlaybackSpeedView.Speed.FAST);
                    return;
                }
                return;
            } else {
                // Any index other than 0, 1 or 2 throws a NullPointerException here.
                throw null;
            }
        }
        // Index 0 falls through to here and selects SLOW.
        PlaybackSpeedView speedView = (PlaybackSpeedView) this.speedControl;
        speedView.slowButton.setColorFilter(ColorResources.getColor(speedView.getContext(), R.color.accent));
        ((PlaybackSpeedView) this.speedControl).mediumButton.setColorFilter(0);
        ((PlaybackSpeedView) this.speedControl).fastButton.setColorFilter(0);
        PlaybackSpeedView.SpeedChangedListener listener = ((PlaybackSpeedView) this.speedControl).getOnSpeedChangedListener();
        if (listener != null) {
            listener.onSpeedChanged(PlaybackSpeedView.Speed.SLOW);
        }
    }
}
