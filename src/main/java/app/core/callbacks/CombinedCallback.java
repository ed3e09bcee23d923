/*
 * Finish and result callback that LockManager.sendPacket hands to addKey.
 */
package app.core.callbacks;

public interface CombinedCallback extends FinishCallback, EventCallback {
}
