/*
 * Click listener for one preset row of the endpoint dialog. It picks a URL from the endpoint type
 * and the row index, stores it through the owner fragment, then dismisses the dialog.
 */
package app.debug;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Preset option of the endpoint dialog: index 0 applies the default URL and 1 the staging URL of
 * the endpoint type, then closes the dialog.
 */
public final class EndpointRadioListener implements View.OnClickListener {
    public final int index;
    public final DebugModeFragment owner;
    public final DebugModeFragment.EndpointType mode;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View it) {
        String url;
        // ModeSwitchMap maps the enum ordinal to a case number. Each case holds a default URL and
        // a staging URL, and any case other than 1 or 2 uses the third pair.
        switch (ModeSwitchMap.FIRST_ENDPOINT_TYPE_CASES[mode.ordinal()]) {
            case 1:
                // Any index other than 0 picks the staging URL, not only index 1.
                url = index == 0 ? "https://api.bravidex.net" : "https://staging-api.bravidex.net";
                break;
            case 2:
                url = index == 0 ? "https://maps-android.bravidex.net" : "https://staging-maps-android.bravidex.net";
                break;
            default:
                url = index == 0 ? "https://maps-android-multi.bravidex.net" : "https://staging-maps-android-multi.bravidex.net";
                break;
        }
        owner.setEndpoint(mode, url);
        dialog.dismiss();
    }

    public EndpointRadioListener(int index, DebugModeFragment owner, DebugModeFragment.EndpointType mode, AlertDialog dialog) {
        this.index = index;
        this.owner = owner;
        this.mode = mode;
        this.dialog = dialog;
    }
}
