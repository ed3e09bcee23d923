/*
 * Stands alone with a single onText(String) and no result or completion method.
 */
package app.listeners;

public interface TextListener {
    void onText(String str);
}
