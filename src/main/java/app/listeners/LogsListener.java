/*
 * ResultListener that adds onLogs, which receives the logs as one string.
 */
package app.listeners;

public interface LogsListener extends ResultListener {
    void onLogs(String logs);
}
