/*
 * A bound Android service that wraps one BLE GATT connection to a UART-style peripheral and
 * reports events as local broadcasts. A client binds and gets the instance from LocalBinder. It
 * then calls initialize to obtain the adapter, and then connect with a device address. The GATT
 * callback records the connection state, starts service discovery once connected, and broadcasts
 * connect, disconnect, discovery and incoming-data actions. After discovery, enableTxNotification
 * subscribes to TX updates and writeRxCharacteristic sends bytes to RX; unbinding or closeGatt
 * releases the handle.
 */
package services.singularity.smartlock.padlock;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

public class UartService extends Service {

    private static final String TAG = UartService.class.getSimpleName();
    /**
     * This is the standard Client Characteristic Configuration descriptor, and writing it switches
     * on TX notifications at the peripheral.
     */
    public static final UUID CCC_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UART_SERVICE_UUID =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * writeRxCharacteristic sends outgoing bytes to this characteristic.
     */
    public static final UUID RX_CHARACTERISTIC_UUID =
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Its values are the only ones whose bytes get attached to data broadcasts.
     */
    public static final UUID TX_CHARACTERISTIC_UUID =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private BluetoothAdapter bluetoothAdapter;
    /**
     * connect sets this field and closeGatt clears it. enableTxNotification and
     * writeRxCharacteristic use it without a null check, so they need a prior connect.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private final BluetoothGattCallback gattCallback;
    private final IBinder binder = new LocalBinder();

    /**
     * Only onConnectionStateChange updates this field.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public UartService() {
        // The GATT callback is created here and registered by connect.
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                // Notifications pushed by the device are rebroadcast as data-available.
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", bluetoothGattCharacteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
                // Failed reads send no broadcast, so listeners only ever see values that were read
                // successfully.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", bluetoothGattCharacteristic);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
                    Log.i(UartService.TAG, "Connected to GATT server.");
                    // Discovery runs on the field, not on the callback argument, so connect must
                    // already have stored it. The outcome arrives later in onServicesDiscovered.
                    Log.i(UartService.TAG, "Attempting to start service discovery:" + UartService.this.bluetoothGatt.discoverServices());
                    return;
                }
                // Intermediate states such as connecting are ignored, and connectionState stays
                // unchanged.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    Log.i(UartService.TAG, "Disconnected from GATT server.");
                    broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                // Listeners should wait for this broadcast before they enable notifications or
                // write. Both of those steps look up the UART service among the discovered
                // services.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "mBluetoothGatt = " + String.valueOf(UartService.this.bluetoothGatt));
                    broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
                    return;
                }
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        };
    }

    private void broadcastAction(String str) {
        Intent intent = new Intent(str);
        // Local broadcasts are delivered only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String str, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Intent intent = new Intent(str);
        // Only TX values carry EXTRA_DATA; any other characteristic produces an intent with just
        // the action.
        if (TX_CHARACTERISTIC_UUID.equals(bluetoothGattCharacteristic.getUuid())) {
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", bluetoothGattCharacteristic.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void logError(String str) {
        Log.e(TAG, str);
    }

    public void closeGatt() {
        if (bluetoothGatt != null) {
            Log.w(TAG, "mBluetoothGatt closed");
            // The field is nulled after closing so that disconnect can detect there is no live
            // handle.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Opens the GATT connection to the device at this address; initialize must have succeeded.
     */
    public void connect(String address) {
        // autoConnect is false, so this makes a direct connection attempt. The returned handle is
        // what every later GATT call uses.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Disconnecting is asynchronous: the outcome comes back as the disconnected broadcast, and
        // the handle stays allocated until closeGatt.
        bluetoothGatt.disconnect();
    }

    public void enableTxNotification() {
        BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            logError("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            logError("Tx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // Enabling notifications locally is not enough on its own; the peripheral starts sending
        // only after the CCC descriptor is written below.
        boolean characteristicNotification = bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor write finishes asynchronously, and the logged flag reflects only the
        // local registration.
        bluetoothGatt.writeDescriptor(descriptor);
        Log.d(TAG, "Tx characteristic enabled : " + characteristicNotification);
    }

    public boolean initialize() {
        // The manager is cached across calls, but the adapter is looked up again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            // A true result means connect may now be called; false means no Bluetooth manager or
            // adapter is available.
            return true;
        }
        Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void writeRxCharacteristic(byte[] value) {
        BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
        logError("mBluetoothGatt null" + bluetoothGatt);
        if (service == null) {
            logError("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            logError("Rx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // The bytes are staged on the characteristic and then sent. The returned boolean only says
        // whether the write was queued.
        characteristic.setValue(value);
        boolean writeCharacteristic = bluetoothGatt.writeCharacteristic(characteristic);
        Log.d(TAG, "write TXchar - status=" + writeCharacteristic);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind keeps the GATT connection from outliving its clients.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * onBind returns this binder so that in-process clients can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }
}
