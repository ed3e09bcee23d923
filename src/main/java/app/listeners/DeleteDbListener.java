/*
 * Joins the core EventCallback and FinishCallback rather than this package's listener types.
 */
package app.listeners;

import app.core.callbacks.EventCallback;
import app.core.callbacks.FinishCallback;

public interface DeleteDbListener extends EventCallback, FinishCallback {
}
