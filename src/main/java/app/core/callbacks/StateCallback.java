/*
 * Finish and result callback that LockManager.requestMtu hands to lock.
 */
package app.core.callbacks;

public interface StateCallback extends FinishCallback, EventCallback {
}
