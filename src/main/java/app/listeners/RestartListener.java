/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface RestartListener extends CompleteListener, ResultListener {
}
