package app.core.callbacks;

/**
 * Finish plus result; it is used for LockManager.setTimeout, which calls setTime.
 */
public interface ModeCallback extends FinishCallback, EventCallback {
}
