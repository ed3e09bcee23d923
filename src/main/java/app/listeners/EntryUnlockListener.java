/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface EntryUnlockListener extends CompleteListener, ResultListener {
}
