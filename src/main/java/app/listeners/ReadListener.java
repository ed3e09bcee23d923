package app.listeners;

/**
 * Completion plus a LockError2 result; no read value is delivered.
 */
public interface ReadListener extends CompleteListener, ResultListener {
}
