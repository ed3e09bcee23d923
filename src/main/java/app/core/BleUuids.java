/*
 * Holds two fixed Bluetooth service UUIDs, named for DFU and the lock, as shared constants.
 */
package app.core;

import java.util.UUID;

public class BleUuids {

    public static final UUID DFU_SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCK_SERVICE_UUID = UUID.fromString("00001110-0000-1000-8000-00805f9b34fb");
}
