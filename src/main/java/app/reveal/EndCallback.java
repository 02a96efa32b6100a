/*
 * Callback that VisibilityEndListener calls once its animation has ended.
 */
package app.reveal;

public interface EndCallback {

    void onFinished();
}
