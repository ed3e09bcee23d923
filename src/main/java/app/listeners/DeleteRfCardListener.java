/*
 * Joins the core FinishCallback and EventCallback, adding no methods of its own.
 */
package app.listeners;

import app.core.callbacks.EventCallback;
import app.core.callbacks.FinishCallback;

public interface DeleteRfCardListener extends FinishCallback, EventCallback {
}
