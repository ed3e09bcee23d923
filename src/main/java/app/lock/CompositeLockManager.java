/*
 * Routes each facade call to one of two backends by the connection's DeviceType, and wraps the
 * caller's callback in a fresh Relay that turns backend listener calls into the facade's callback
 * methods. Only addKey, clearLogs, getLogs, setTime and updateFirmware branch on the type.
 * Version, battery, lock, unlock and scanning always go to the text-protocol LockManager, while
 * stop and disconnect reach both backends. The one instance is built on first use and then reused.
 */
package app.lock;

import android.content.Context;

import java.util.HashMap;

import app.core.ConnectionInfo;
import app.core.DeviceInfo;
import app.core.DeviceType;
import app.core.LockError2;
import app.core.OperationCallback;
import app.core.callbacks.AlertCallback;
import app.core.callbacks.CallbackSet;
import app.core.callbacks.CombinedCallback;
import app.core.callbacks.DeviceInfoCallback;
import app.core.callbacks.EventCallback;
import app.core.callbacks.ExtendedCallback;
import app.core.callbacks.FinishCallback;
import app.core.callbacks.FlagCallback;
import app.core.callbacks.LevelCallback;
import app.core.callbacks.ModeCallback;
import app.core.callbacks.StateCallback;
import app.core.callbacks.WarningCallback;
import app.listeners.LogsListener;
import app.listeners.SetTimeListener;
import app.listeners.DeviceCallback;
import app.listeners.ClearLogsListener;
import app.listeners.LockListener;
import app.listeners.UnlockListener;
import app.listeners.VersionListener;
import app.listeners.ValueListener;
import app.listeners.AddKeyListener;

/**
 * Joins the two backends over one map of scanned locks: protobuf (SPAC) locks go to SpacInternal
 * for the calls it has, everything else to the text-protocol LockManager.
 */
public class CompositeLockManager {

    /**
     * Created lazily by getInstance, so only the Context passed on the first call is ever used.
     */
    private static CompositeLockManager instance;

    private final LockManager normal;
    private final SpacInternal spac;

    private CompositeLockManager(Context context) {
        // The same map object goes to both backends' getInstance calls, so they are given one
        // shared store of scanned locks rather than one each.
        HashMap<String, DeviceInfo> devices = new HashMap<>();
        normal = LockManager.getInstance(context, devices);
        spac = SpacInternal.getInstance(context, devices);
    }

    public static CompositeLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new CompositeLockManager(context);
        }
        return instance;
    }

    /**
     * Any type other than DeviceType.SPAC counts as a text-protocol lock.
     */
    private static boolean isSpac(ConnectionInfo info) {
        return info.getType() == DeviceType.SPAC;
    }

    public void addKey(ConnectionInfo info, String key, int keyType, Long from, Long to, boolean expired, CombinedCallback callback) {
        if (isSpac(info)) {
            // Each call gets its own Relay, so every operation reports to the callback it was
            // issued with.
            spac.addNewKey(info, key, keyType, from, to, expired, new Relay(callback));
        } else {
            normal.addKey(info, key, keyType, from, to, expired, new Relay(callback));
        }
    }

    public void stop() {
        // Both backends are cleaned up, whatever lock types were used.
        normal.cleanUp();
        spac.cleanup();
    }

    public void clearLogs(ConnectionInfo info, CallbackSet callback) {
        if (isSpac(info)) {
            spac.clearLogs(info, new Relay(callback));
        } else {
            normal.requestClearLogs(info, new Relay(callback));
        }
    }

    public void getLockVersion(ConnectionInfo info, WarningCallback callback) {
        // Version requests go to LockManager even for SPAC connections, and the reply reaches the
        // caller as onWarning through Relay.onVersion.
        normal.requestRevisionCommon(info, new Relay(callback));
    }

    public void getLogs(ConnectionInfo info, AlertCallback callback) {
        if (isSpac(info)) {
            spac.getLogs(info, new Relay(callback));
        } else {
            normal.requestLogs(info, new Relay(callback));
        }
    }

    public void getBatteryLevel(ConnectionInfo info, LevelCallback callback) {
        // The level arrives through Relay.onValue and is passed on as onLevel.
        normal.requestBatteryLevel(info, new Relay(callback));
    }

    public void lock(ConnectionInfo info, int value, StateCallback callback) {
        normal.requestLock(info, value, new Relay(callback));
    }

    public void setTime(ConnectionInfo info, long time, ModeCallback callback) {
        if (isSpac(info)) {
            spac.setTime(info, time, new Relay(callback));
        } else {
            normal.requestSetTime(info, time, new Relay(callback));
        }
    }

    public void scanLocks(DeviceInfoCallback callback) {
        // Scanning runs only through LockManager, and each device it finds comes back through
        // Relay.onDevice.
        normal.startScan(new Relay(callback));
    }

    public void disconnect() {
        normal.disconnectLock();
        spac.disconnectLock();
    }

    public void updateFirmware(ConnectionInfo info, String bootloaderZip, String firmwareZip, OperationCallback dfuCallback, ExtendedCallback callback) {
        if (isSpac(info)) {
            // The DFU callback is set on the chosen backend before the start call, so it is
            // already in place when the update begins.
            spac.setDfuCallbacks(dfuCallback);
            spac.startDfuUpdate(info, bootloaderZip, firmwareZip);
        } else {
            normal.setDfuCallbacks(dfuCallback);
            normal.startFirmwareUpdate(info, bootloaderZip, firmwareZip);
        }
    }

    public void unlock(ConnectionInfo info, int keyType, FlagCallback callback) {
        normal.requestUnlock(info, keyType, new Relay(callback));
    }

    /**
     * Hands a backend listener's calls on to the facade callback it was made for.
     */
    private static class Relay implements AddKeyListener, ClearLogsListener, UnlockListener, LockListener,
            SetTimeListener, VersionListener, LogsListener, ValueListener, DeviceCallback {

        /**
         * Typed only as EventCallback. The other methods cast it to the callback type their call
         * needs, so which facade method made the Relay decides which of those methods can be used
         * safely.
         */
        private final EventCallback target;

        Relay(EventCallback target) {
            this.target = target;
        }

        @Override
        public void onResult(LockError2 error) {
            // Errors pass through unchanged. Every facade callback reaches the constructor as an
            // EventCallback, so this method works for any target.
            target.onResult(error);
        }

        /**
         * Backend completion becomes onFinish, which requires the target to also be a
         * FinishCallback.
         */
        @Override
        public void onComplete() {
            ((FinishCallback) target).onFinish();
        }

        @Override
        public void onVersion(String version) {
            ((WarningCallback) target).onWarning(version);
        }

        @Override
        public void onLogs(String logs) {
            ((AlertCallback) target).onAlert(logs);
        }

        @Override
        public void onValue(int value) {
            ((LevelCallback) target).onLevel(value);
        }

        /**
         * Flattens DeviceInfo into the seven arguments of onDeviceInfo: name, address, rssi, lock
         * type, then the hardware, firmware and bootloader versions.
         */
        @Override
        public void onDevice(DeviceInfo device) {
            ((DeviceInfoCallback) target).onDeviceInfo(device.getName(), device.getAddress(), device.getRssi(),
                    device.getLockType(), device.getHardwareVersion(), device.getFirmwareVersion(),
                    device.getBootloaderVersion());
        }
    }
}
