/*
 * Stands alone with a single onMessage(String) and no result or completion method.
 */
package app.listeners;

public interface MessageListener {
    void onMessage(String str);
}
