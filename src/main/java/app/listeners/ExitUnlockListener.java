/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface ExitUnlockListener extends CompleteListener, ResultListener {
}
