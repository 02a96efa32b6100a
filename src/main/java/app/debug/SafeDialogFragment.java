/*
 * Adds dismissSafely(), which calls dismiss() and ignores any IllegalStateException it throws.
 */
package app.debug;

public abstract class SafeDialogFragment extends androidx.fragment.app.DialogFragment {

    public void dismissSafely() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
        }
    }

}
