package app.core.callbacks;

/**
 * Finish plus result; it is passed to clearLogs through LockManager.startScan.
 */
public interface CallbackSet extends FinishCallback, EventCallback {
}
