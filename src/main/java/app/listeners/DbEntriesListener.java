/*
 * Event callback whose onEntries receives the entries as one string, entriesJson.
 */
package app.listeners;

import app.core.callbacks.EventCallback;

public interface DbEntriesListener extends EventCallback {
    void onEntries(String entriesJson);
}
