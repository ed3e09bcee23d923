/*
 * Base result callback; every callback here except FinishCallback extends it.
 */
package app.core.callbacks;

import app.core.LockError2;

public interface EventCallback {
    void onResult(LockError2 lockError2);
}
