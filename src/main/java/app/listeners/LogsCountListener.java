/*
 * ResultListener that adds onStatus, which takes a single int value.
 */
package app.listeners;

public interface LogsCountListener extends ResultListener {
    void onStatus(int i);
}
