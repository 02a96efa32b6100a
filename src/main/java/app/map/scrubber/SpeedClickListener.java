/*
 * Handles a tap on one of three speed buttons. It tints the tapped button's icon with the accent
 * color, clears the tint on the other two, then reports the chosen speed to the view's
 * speed-changed listener if one is set. One instance is made per button, each fixed to its index
 * when it is constructed.
 */
package app.map.scrubber;

import android.view.View;

import app.util.AppResources;

import net.bravidex.darksky.R;

/**
 * Click handler for a playback speed button. speedIndex 0, 1 and 2 select SLOW, MEDIUM and FAST on
 * the ScrubberSpeedView held in speedControl.
 */
public final class SpeedClickListener implements View.OnClickListener {
    public final int speedIndex;
    public final Object speedControl;

    /**
     * speedControl must be a ScrubberSpeedView, because every branch casts it. speedIndex should
     * be 0, 1 or 2.
     */
    public SpeedClickListener(int speedIndex, Object speedControl) {
        this.speedIndex = speedIndex;
        this.speedControl = speedControl;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.speedIndex;
        // Index 0 skips both inner branches and falls through to the SLOW code after this block,
        // so the order of the checks decides the mapping.
        if (i != 0) {
            if (i == 1) {
                ScrubberSpeedView speedView = (ScrubberSpeedView) this.speedControl;
                // The accent tint goes on the chosen button, and a color filter of 0 clears the
                // other two, so exactly one button shows as selected after each tap.
                speedView.mediumButton.setColorFilter(AppResources.getColor(speedView.getContext(), R.color.accent));
                ((ScrubberSpeedView) this.speedControl).slowButton.setColorFilter(0);
                ((ScrubberSpeedView) this.speedControl).fastButton.setColorFilter(0);
                ScrubberSpeedView.SpeedChangedListener listener = ((ScrubberSpeedView) this.speedControl).getOnSpeedChangedListener();
                // With no listener set, the tap only changes the button tints and reports no
                // speed.
                if (listener != null) {
                    listener.onSpeedChanged(ScrubberSpeedView.Speed.MEDIUM);
                    return;
                }
                return;
            } else if (i == 2) {
                ScrubberSpeedView speedView = (ScrubberSpeedView) this.speedControl;
                speedView.fastButton.setColorFilter(AppResources.getColor(speedView.getContext(), R.color.accent));
                ((ScrubberSpeedView) this.speedControl).mediumButton.setColorFilter(0);
                ((ScrubberSpeedView) this.speedControl).slowButton.setColorFilter(0);
                ScrubberSpeedView.SpeedChangedListener listener = ((ScrubberSpeedView) this.speedControl).getOnSpeedChangedListener();
                if (listener != null) {
                    listener.onSpeedChanged(ScrubberSpeedView.Speed.FAST);
                    return;
                }
                return;
            } else {
                // Any index other than 0, 1 or 2 throws a NullPointerException before any button
                // is touched.
                throw null;
            }
        }
        ScrubberSpeedView speedView = (ScrubberSpeedView) this.speedControl;
        speedView.slowButton.setColorFilter(AppResources.getColor(speedView.getContext(), R.color.accent));
        ((ScrubberSpeedView) this.speedControl).mediumButton.setColorFilter(0);
        ((ScrubberSpeedView) this.speedControl).fastButton.setColorFilter(0);
        ScrubberSpeedView.SpeedChangedListener listener = ((ScrubberSpeedView) this.speedControl).getOnSpeedChangedListener();
        if (listener != null) {
            listener.onSpeedChanged(ScrubberSpeedView.Speed.SLOW);
        }
    }
}
