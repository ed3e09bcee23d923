/*
 * Declares onResult(LockError2), the same signature as EventCallback, though the two types are
 * unrelated.
 */
package app.listeners;

import app.core.LockError2;

public interface ResultListener {
    void onResult(LockError2 lockError2);
}
