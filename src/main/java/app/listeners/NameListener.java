package app.listeners;

import app.core.callbacks.EventCallback;

/**
 * EventCallback.onResult matches ResultListener.onResult, so one implementation can serve both.
 */
public interface NameListener extends EventCallback {
    void onName(String str);
}
