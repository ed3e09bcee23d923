/*
 * Finish and result callback that LockManager.bondDevice hands to unlock.
 */
package app.core.callbacks;

public interface FlagCallback extends FinishCallback, EventCallback {
}
