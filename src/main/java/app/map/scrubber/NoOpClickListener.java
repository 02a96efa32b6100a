package app.map.scrubber;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    /**
     * Shared stateless listener, so one instance serves every view that needs to swallow taps.
     */
    public static final NoOpClickListener NOOP = new NoOpClickListener();

    @Override
    public final void onClick(View v) {
        // This method is intentionally left blank.
    }
}
