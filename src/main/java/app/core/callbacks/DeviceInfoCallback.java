package app.core.callbacks;

public interface DeviceInfoCallback extends EventCallback {
    /**
     * One scanned lock: its name, address and signal strength, then the type and versions parsed
     * from its manufacturer data.
     */
    void onDeviceInfo(String name, String address, int rssi, String lockType, int hardwareVersion, int firmwareVersion, int bootloaderVersion);
}
