/*
 * Declares a no-argument onFinish, which several callbacks pair with EventCallback.
 */
package app.core.callbacks;

public interface FinishCallback {
    void onFinish();
}
