package locks;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.BleUuids;
import app.lock.BleConstants;

/**
 * The radio side shared by the two lock stand-ins: it advertises a name and manufacturer data
 * through Robolectric's Bluetooth shadows, exposes the lock service (or the DFU service while in
 * DFU mode), gathers written chunks into SLIP frames, and indicates replies in 20-byte chunks.
 * AES-CTR and SLIP are the locks' own framing of every message.
 */
public abstract class LockPeripheral {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected String address;
    protected String name;
    protected String manufacturerData;
    protected boolean dfuMode;
    protected BluetoothGatt gatt;
    private BluetoothGattCharacteristic indicate;
    private ByteArrayOutputStream frame;
    private long clockSetAt;
    private long clockValue;

    /** Every command the lock has understood, in order. */
    public final ArrayList<String> received = new ArrayList<>();

    protected LockPeripheral(String address, String name, String manufacturerData) {
        this.address = address;
        this.name = name;
        this.manufacturerData = manufacturerData;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        plug();
    }

    /** One frame from the app, unframed; the lock answers with sendFrame. */
    protected abstract void onFrame(byte[] frame);

    /** The lock's clock in seconds since the epoch. */
    public long clock() {
        return clockValue + (SystemClock.uptimeMillis() - clockSetAt) / 1000L;
    }

    protected void setClock(long seconds) {
        clockValue = seconds;
        clockSetAt = SystemClock.uptimeMillis();
    }

    public String name() {
        return name;
    }

    /** Sends one advertisement to every running scan. */
    public void advertise(int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] data = manufacturerData.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        adv.write(data.length + 3);
        adv.write(0xFF);
        adv.write(0x59);
        adv.write(0x00);
        adv.write(data, 0, data.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), 0x13, 1, 0, 0xFF, 127, rssi, 0,
                ScanRecord.parseFromBytes(adv.toByteArray()), SystemClock.elapsedRealtimeNanos());
        // Every scan callback registered on the shadow scanner gets this result, whatever
        // ScanFilter its scan was started with. Android itself reports to a scan only the results
        // that match its filters.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Drops the link, as a lock does when it restarts. */
    protected void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
    }

    /** Restarts under another name and address, for example in DFU mode. */
    protected void restartAs(String newAddress, String newName, boolean inDfuMode) {
        dropLink();
        address = newAddress;
        name = newName;
        dfuMode = inDfuMode;
        plug();
        handler.postDelayed(() -> advertise(-50), 1000);
    }

    static String nextAddress(String address) {
        int last = Integer.parseInt(address.substring(15), 16);
        return address.substring(0, 15) + String.format("%02X", (last + 1) & 0xFF);
    }

    private void plug() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(opened -> {
            gatt = opened;
            shadowOf(opened).addDiscoverableService(dfuMode ? dfuService() : lockService());
            String connected = address;
            handler.post(() -> shadowOf(opened).notifyConnection(connected));
        });
    }

    private static BluetoothGattService dfuService() {
        return new BluetoothGattService(BleUuids.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattService lockService() {
        BluetoothGattService service = new BluetoothGattService(BleUuids.LOCK_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                byte[] chunk = value.clone();
                handler.post(() -> onChunk(chunk));
                return set;
            }
        };
        indicate = new BluetoothGattCharacteristic(BleConstants.INDICATE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        return service;
    }

    private void onChunk(byte[] chunk) {
        for (byte b : chunk) {
            if (b == (byte) 0xC0) {
                if (frame != null && frame.size() > 0) {
                    byte[] escaped = frame.toByteArray();
                    frame = null;
                    onFrame(slipUnescape(escaped));
                } else {
                    frame = new ByteArrayOutputStream();
                }
            } else if (frame != null) {
                frame.write(b);
            }
        }
    }

    /** SLIP-frames the message and indicates it in chunks of at most 20 bytes. */
    protected void sendFrame(byte[] message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC0);
        for (byte b : message) {
            if (b == (byte) 0xC0) {
                out.write(0xDB);
                out.write(0xDC);
            } else if (b == (byte) 0xDB) {
                out.write(0xDB);
                out.write(0xDD);
            } else {
                out.write(b);
            }
        }
        out.write(0xC0);
        byte[] all = out.toByteArray();
        for (int start = 0; start < all.length; start += 20) {
            byte[] chunk = Arrays.copyOfRange(all, start, Math.min(all.length, start + 20));
            // Indications go straight to the app's GATT callback whether or not the app has
            // written the CCC descriptor added in lockService. A GATT server that follows the
            // Bluetooth specification sends indications only after the client enables them in that
            // descriptor.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, indicate, chunk);
        }
    }

    private static byte[] slipUnescape(byte[] escaped) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length; i++) {
            if (escaped[i] == (byte) 0xDB && i + 1 < escaped.length) {
                out.write(escaped[++i] == (byte) 0xDC ? 0xC0 : 0xDB);
            } else {
                out.write(escaped[i]);
            }
        }
        return out.toByteArray();
    }

    /** AES in counter mode; the same call encrypts and decrypts. */
    protected static byte[] aesCtr(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
