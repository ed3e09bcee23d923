/*
 * Finish and result callback that LockManager.connect passes to updateFirmware.
 */
package app.core.callbacks;

public interface ExtendedCallback extends FinishCallback, EventCallback {
}
