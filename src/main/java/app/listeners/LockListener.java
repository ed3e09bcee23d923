/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface LockListener extends CompleteListener, ResultListener {
}
