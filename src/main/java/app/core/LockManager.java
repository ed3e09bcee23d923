/*
 * Acts as a thin facade over one shared CompositeLockManager. Each instance method makes exactly
 * one backend call and returns nothing, so results reach the caller only through the callback
 * argument. Most method names differ from the backend call they make. For example, close calls
 * stop, readValue calls getLogs, writeValue calls getBatteryLevel and connect calls
 * updateFirmware. The target of each call, not the method name, tells what it does.
 */
package app.core;

import android.content.Context;

import app.core.callbacks.AlertCallback;
import app.core.callbacks.CallbackSet;
import app.core.callbacks.CombinedCallback;
import app.core.callbacks.DeviceInfoCallback;
import app.core.callbacks.ExtendedCallback;
import app.core.callbacks.FlagCallback;
import app.core.callbacks.LevelCallback;
import app.core.callbacks.ModeCallback;
import app.core.callbacks.StateCallback;
import app.core.callbacks.WarningCallback;

import app.lock.CompositeLockManager;

public class LockManager {
    static CompositeLockManager backend;
    static LockManager instance;

    /**
     * The facade and backend are created together on the first call only; a Context given later is
     * not used.
     */
    public static LockManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockManager();
            backend = CompositeLockManager.getInstance(context);
        }
        return instance;
    }

    /**
     * Passes every argument unchanged and in order to addKey.
     */
    public void sendPacket(ConnectionInfo connectionInfo, String key, int keyType, Long validFrom, Long validTo, boolean expired, CombinedCallback combinedCallback) {
        backend.addKey(connectionInfo, key, keyType, validFrom, validTo, expired, combinedCallback);
    }

    public void close() {
        backend.stop();
    }

    /**
     * Forwards to clearLogs, not to a scan.
     */
    public void startScan(ConnectionInfo connectionInfo, CallbackSet callbackSet) {
        backend.clearLogs(connectionInfo, callbackSet);
    }

    /**
     * The WarningCallback's onWarning receives the version that getLockVersion reports.
     */
    public void startNotify(ConnectionInfo connectionInfo, WarningCallback warningCallback) {
        backend.getLockVersion(connectionInfo, warningCallback);
    }

    public void readValue(ConnectionInfo connectionInfo, AlertCallback alertCallback) {
        backend.getLogs(connectionInfo, alertCallback);
    }

    public void writeValue(ConnectionInfo connectionInfo, LevelCallback levelCallback) {
        backend.getBatteryLevel(connectionInfo, levelCallback);
    }

    /**
     * The value is passed through as the lock argument.
     */
    public void requestMtu(ConnectionInfo connectionInfo, int value, StateCallback stateCallback) {
        backend.lock(connectionInfo, value, stateCallback);
    }

    public void setTimeout(ConnectionInfo connectionInfo, long time, ModeCallback modeCallback) {
        backend.setTime(connectionInfo, time, modeCallback);
    }

    /**
     * Starts a backend scan; each found lock arrives through the DeviceInfoCallback.
     */
    public void setListener(DeviceInfoCallback deviceInfoCallback) {
        backend.scanLocks(deviceInfoCallback);
    }

    /**
     * Disconnects rather than clearing any state kept here.
     */
    public void reset() {
        backend.disconnect();
    }

    /**
     * Both zip arguments and both callbacks reach updateFirmware in the order given.
     */
    public void connect(ConnectionInfo connectionInfo, String bootloaderZip, String firmwareZip, OperationCallback operationCallback, ExtendedCallback extendedCallback) {
        backend.updateFirmware(connectionInfo, bootloaderZip, firmwareZip, operationCallback, extendedCallback);
    }

    /**
     * Forwards to unlock along with the key type.
     */
    public void bondDevice(ConnectionInfo connectionInfo, int keyType, FlagCallback flagCallback){
        backend.unlock(connectionInfo, keyType, flagCallback);
    }
}
