/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface CloseListener extends CompleteListener, ResultListener {
}
