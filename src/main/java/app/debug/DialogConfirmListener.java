/*
 * Handles the dialog's confirm click. It reads the text from the input field and passes it, with
 * the chosen endpoint type, to the owning fragment's setEndpoint. It then dismisses the dialog.
 */
package app.debug;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class DialogConfirmListener implements View.OnClickListener {
    public final DebugModeFragment owner;
    public final DebugModeFragment.EndpointType mode;
    public final EditText input;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View it) {
        // The text goes through as typed, and an empty field is not filtered. Dismissal comes
        // after setEndpoint returns.
        this.owner.setEndpoint(this.mode, this.input.getText().toString());
        this.dialog.dismiss();
    }

    public DialogConfirmListener(DebugModeFragment owner, DebugModeFragment.EndpointType mode, EditText input, AlertDialog dialog) {
        this.owner = owner;
        this.mode = mode;
        this.input = input;
        this.dialog = dialog;
    }

}
