package app.lock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Shared by both lock protocols: the AES keys and CTR IVs used while a lock has no key of its own,
 * the characteristics of the lock service, and the spacing of written chunks in milliseconds.
 */
public class BleConstants {

    /** Default key and IV of the text protocol (CommandCodec). */
    public static final byte[] KEY_ASCII = "SngltyLockKey-01".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] IV_ASCII = "SngltyLockIV-001".getBytes(StandardCharsets.US_ASCII);

    /** Default key and IV of the protobuf protocol (ProtoCommands). */
    public static final byte[] DEFAULT_KEY_ASCII = "SpacLockKey-0001".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] DEFAULT_IV_ASCII = "SpacLockIV-00001".getBytes(StandardCharsets.US_ASCII);

    /** Commands are written to this characteristic of BleUuids.LOCK_SERVICE_UUID. */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb");
    /** Replies are indicated on this one. */
    public static final UUID INDICATE_CHARACTERISTIC_UUID = UUID.fromString("00001112-0000-1000-8000-00805f9b34fb");

    public static final int DELAY_LONG = 100;
    public static final int DELAY_SHORT = 50;
    public static final int DELAY_MID = 100;
    public static final int DELAY_MIN = 50;
}
