package app.listeners;

import app.core.callbacks.EventCallback;
import app.core.callbacks.FinishCallback;

/**
 * Same pair as DeleteDbEntriesListener; the order of the extended interfaces does not matter.
 */
public interface DeleteOacListener extends FinishCallback, EventCallback {
}
