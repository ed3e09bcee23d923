/*
 * ResultListener that adds onTime, which receives a long value.
 */
package app.listeners;

public interface TimeListener extends ResultListener {
    void onTime(long j);
}
