package app.core.callbacks;

public interface DeviceInfoCallback extends EventCallback {
    /**
     * Seven positional values whose order must match the caller, because the names carry nothing.
     */
    void onDeviceInfo(String str, String str2, int i, String str3, int i2, int i3, int i4);
}
