/*
 * Event callback that adds onCount, which takes a single int value.
 */
package app.listeners;

import app.core.callbacks.EventCallback;

public interface CountListener extends EventCallback {
    void onCount(int i);
}
