package app.listeners;

/**
 * Combines the completion callback with the LockError2 result callback.
 */
public interface ScanListener extends CompleteListener, ResultListener {
}
