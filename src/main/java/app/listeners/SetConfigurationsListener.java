/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface SetConfigurationsListener extends CompleteListener, ResultListener {
}
