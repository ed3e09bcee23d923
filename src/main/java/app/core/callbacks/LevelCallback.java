/*
 * Result callback whose onLevel receives the battery level from getBatteryLevel.
 */
package app.core.callbacks;

public interface LevelCallback extends EventCallback {
    void onLevel(int batteryLevel);
}
