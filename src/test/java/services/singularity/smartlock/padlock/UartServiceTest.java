/*
 * Runs UartService against Robolectric's Bluetooth shadows: a GATT connection is opened through an
 * interceptor that can expose a UART service, and every local broadcast the service sends is
 * collected. One test follows connect, notification enable, write, incoming data and disconnect;
 * the other connects to a device with no UART service and expects the not-supported broadcast.
 */
package services.singularity.smartlock.padlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UartServiceTest {

    /**
     * MAC address the remote device is looked up by; the connection interceptor is set on that
     * device.
     */
    static final String ADDRESS = "C0:11:22:33:44:99";
    /**
     * Every broadcast action and the data extra name start with this prefix.
     */
    static final String PREFIX = "com.nordicsemi.nrfUART.";

    /**
     * Filled by the receiver in delivery order, so the last element is the newest broadcast.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    BluetoothGatt gatt;
    UartService service;

    @Before
    public void bind() {
        // Bluetooth is switched on in the shadow adapter before the service is created and
        // initialized.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE", "DEVICE_DOES_NOT_SUPPORT_UART"}) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        UartService created = Robolectric.buildService(UartService.class).create().get();
        // The instance is taken from the LocalBinder returned by onBind, as a bound client would
        // get it.
        service = ((UartService.LocalBinder) created.onBind(new Intent())).getService();
        assertTrue(service.initialize());
    }

    BluetoothGattService connect(BluetoothGattService exposed) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The interceptor runs while service.connect opens the GATT, so gatt is set only after
        // that call; with null, no service is discoverable.
        shadowOf(device).setGattConnectionInterceptor(opened -> {
            gatt = opened;
            if (exposed != null) {
                shadowOf(opened).addDiscoverableService(exposed);
            }
        });
        service.connect(ADDRESS);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Idling delivers the queued local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return exposed;
    }

    String lastAction() {
        // Idles first so pending broadcasts arrive; with none collected, get(-1) throws
        // IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void talksToUartDeviceThenDisconnects() {
        // Builds the layout the service looks for: a writable RX characteristic, and a notifying
        // TX characteristic with its client configuration descriptor.
        BluetoothGattService uart = new BluetoothGattService(UartService.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        connect(uart);
        assertEquals(PREFIX + "ACTION_GATT_CONNECTED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "ACTION_GATT_SERVICES_DISCOVERED", lastAction());

        service.enableTxNotification();
        // Enabling notifications leaves ENABLE_NOTIFICATION_VALUE as the last write on the
        // connection.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        service.writeRxCharacteristic(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());

        tx.setValue(new byte[]{9, 8});
        // Calls the GATT callback directly, as if the device had notified a new TX value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        assertEquals(PREFIX + "ACTION_DATA_AVAILABLE", lastAction());
        assertArrayEquals(new byte[]{9, 8}, broadcasts.get(broadcasts.size() - 1).getByteArrayExtra(PREFIX + "EXTRA_DATA"));

        service.disconnect();
        // The disconnected broadcast follows the shadow's disconnection notice; closeGatt then
        // closes the GATT.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(PREFIX + "ACTION_GATT_DISCONNECTED", lastAction());
        service.closeGatt();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void deviceWithoutUartServiceIsReported() {
        connect(null);
        // Without the UART service, both enabling notifications and writing broadcast
        // DEVICE_DOES_NOT_SUPPORT_UART.
        service.enableTxNotification();
        assertEquals(PREFIX + "DEVICE_DOES_NOT_SUPPORT_UART", lastAction());
        service.writeRxCharacteristic(new byte[]{1});
        assertEquals(PREFIX + "DEVICE_DOES_NOT_SUPPORT_UART", lastAction());
    }
}
