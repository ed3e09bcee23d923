/*
 * ResultListener that adds onValue, which receives a single int.
 */
package app.listeners;

public interface ValueListener extends ResultListener {
    void onValue(int i);
}
