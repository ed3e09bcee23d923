/*
 * Event callback for LockManager.readValue; onAlert receives the logs that getLogs returns.
 */
package app.core.callbacks;

public interface AlertCallback extends EventCallback {
    void onAlert(String logs);
}
