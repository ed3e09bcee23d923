/*
 * Combines CompleteListener and ResultListener, adding no methods of its own.
 */
package app.listeners;

public interface AddRfCardListener extends CompleteListener, ResultListener {
}
