/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface AddKeyListener extends CompleteListener, ResultListener {
}
