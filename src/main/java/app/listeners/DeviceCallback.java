/*
 * ResultListener that also receives a DeviceInfo through onDevice.
 */
package app.listeners;

import app.core.DeviceInfo;

public interface DeviceCallback extends ResultListener {
    void onDevice(DeviceInfo deviceInfo);
}
