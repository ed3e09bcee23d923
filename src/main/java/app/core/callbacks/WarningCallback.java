/*
 * Result callback whose onWarning receives the version from getLockVersion.
 */
package app.core.callbacks;

public interface WarningCallback extends EventCallback {
    void onWarning(String version);
}
