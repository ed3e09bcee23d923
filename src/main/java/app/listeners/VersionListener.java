/*
 * ResultListener that adds onVersion, which receives the version as a string.
 */
package app.listeners;

public interface VersionListener extends ResultListener {
    void onVersion(String version);
}
