/*
 * Handles a click that swaps one set of controls for another. It hides the clicked view and two
 * radio options, then shows a note, a submit button and an input field. Focus goes to the input
 * field so typing can begin at once.
 */
package app.debug;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ToggleVisibilityListener implements View.OnClickListener {
    public final RadioButton optionA;
    public final RadioButton optionB;
    public final TextView customNote;
    public final Button submitButton;
    public final EditText inputField;

    @Override
    public final void onClick(View it) {
        // The clicked view itself becomes GONE, and a GONE view receives no clicks. From that view
        // the listener can only fire again if other code makes it visible.
        it.setVisibility(View.GONE);
        this.optionA.setVisibility(View.GONE);
        this.optionB.setVisibility(View.GONE);
        this.customNote.setVisibility(View.VISIBLE);
        this.submitButton.setVisibility(View.VISIBLE);
        this.inputField.setVisibility(View.VISIBLE);
        // Focus is requested only after the field is set VISIBLE, because a GONE view cannot take
        // focus.
        this.inputField.requestFocus();
    }

    public ToggleVisibilityListener(RadioButton optionA, RadioButton optionB, TextView customNote, Button submitButton, EditText inputField) {
        this.optionA = optionA;
        this.optionB = optionB;
        this.customNote = customNote;
        this.submitButton = submitButton;
        this.inputField = inputField;
    }

}
