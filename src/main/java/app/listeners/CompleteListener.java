/*
 * Declares a no-argument onComplete, which thirteen listeners in this package extend.
 */
package app.listeners;

public interface CompleteListener {
    void onComplete();
}
