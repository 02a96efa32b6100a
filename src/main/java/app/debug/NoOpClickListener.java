/*
 * Shared click listener that accepts every click and does nothing with it.
 */
package app.debug;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {

    public static final NoOpClickListener instance = new NoOpClickListener();

    @Override public final void onClick(View v) { /* no op */ }
}
