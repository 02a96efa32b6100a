package app.debug;

public abstract class SafeDialogFragment extends g.i.a.c {

    /**
     * Dismisses, ignoring an IllegalStateException thrown by the call.
     */
    public void dismissSafely() {
        try {
            b(false);
        } catch (IllegalStateException e) {
        }
    }

}
