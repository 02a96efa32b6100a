/*
 * Builds a two-button rating prompt: newInstance fixes the fragment's style before it is shown,
 * and onCreateDialog builds a fresh alert each time the dialog is created.
 */
package net.bravidex.darksky;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Asks for a rating; "rate" opens the store through MainActivity.rateApp. */
public class RateMeDialog extends DialogFragment {
    public static RateMeDialog newInstance(int style) {
        RateMeDialog dialog = new RateMeDialog();
        dialog.setStyle(style, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK handler casts the host activity to MainActivity, so the dialog must be shown from
        // MainActivity or the click throws ClassCastException; cancel has no listener and only
        // dismisses.
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.settings_rate_me)
                .setPositiveButton(android.R.string.ok, (d, w) -> ((MainActivity) getActivity()).rateApp("RateMeDialog"))
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
