/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface UnlockListener extends CompleteListener, ResultListener {
}
