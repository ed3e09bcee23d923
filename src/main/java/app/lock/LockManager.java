/*
 * Drives one smart lock over Bluetooth LE: it scans for locks, connects, sends text commands in
 * timed 18-byte writes and routes each decoded indication reply to the listener for that command.
 * A public request method stores its listener and calls queueCommand. If no lock is connected,
 * that opens a connection through lockCache, and onDeviceReady later drains commandQueue. For an
 * encrypted command, processQueue first sends a GCT handshake. Its reply sets commandToken and
 * sends the queued command. connectionState gates all of this, since RESPONSE_WAITING rejects new
 * commands. The same class also runs a firmware update of up to two steps, bootloader then
 * firmware, through the Nordic DFU service, using scanning and reconnection between the steps.
 */
package app.lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.BondingObserver;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import app.core.BleUuids;
import app.core.ConnectionInfo;
import app.core.DeviceInfo;
import app.core.LockError2;
import app.core.OperationCallback;
import app.core.Settings;

import app.listeners.LogsListener;
import app.listeners.CloseListener;
import app.listeners.CompleteListener;
import app.listeners.ConnectListener;
import app.listeners.SetTimeListener;
import app.listeners.DeviceCallback;
import app.listeners.OpenListener;
import app.listeners.ClearLogsListener;
import app.listeners.LockListener;
import app.listeners.ResultListener;
import app.listeners.UnlockListener;
import app.listeners.LogsCountListener;
import app.listeners.TimeListener;
import app.listeners.VersionListener;
import app.listeners.ValueListener;
import app.listeners.AddKeyListener;

import services.singularity.singularitysmartlocksdk.sdk.dfu.DFUService;

/**
 * Single manager per process, reached through getInstance. It also listens to DFU progress so it
 * can move between update steps and report percentages.
 */
public class LockManager extends BleManager implements DfuProgressListener {

    /**
     * lastCommand is the last real command, used for token-mismatch retries and error routing.
     * lastDataSent is whatever went out last, including the GCT handshake, and decides decoding
     * and reply matching. In both, second is true when the text was sent unencrypted.
     */
    Pair<String, Boolean> lastDataSent, lastCommand;
    /**
     * FIFO of pending commands. processQueue only peeks at the head and removes it once it is
     * actually written, so a handshake leaves its command waiting at the head.
     */
    Queue<Pair<String, Boolean>> commandQueue;
    /**
     * Request of the most recently queued command. Its key is loaded into lockKey before every
     * send, and it is reused for follow-up commands such as log blocks, the PBN chain, DFU and
     * retries.
     */
    ConnectionInfo currentRequest;
    /**
     * One listener per command kind, each overwritten by the next request of that kind. Only the
     * latest caller of a kind hears the reply.
     */
    DeviceCallback scanCallback;
    LockListener lockCallback;
    TimeListener timeCallback;
    LogsCountListener logsCountCallback;
    AddKeyListener keyCallback;
    VersionListener revisionCommonCallback;
    ClearLogsListener clearLogsCallback;
    UnlockListener unlockCallback;
    /**
     * Fired when an SPR reply succeeds, at the end of the PBN chain.
     */
    CloseListener addKeyCallback;
    SetTimeListener setTimeCallback;
    LogsListener logsCallback;
    /**
     * Gets PMP completion when awaitingInput is false, and the errors of PMP and PSK commands.
     */
    OpenListener failureCallback;
    /**
     * Gets PSK completion when awaitingInput is false.
     */
    ConnectListener resetCallback;
    ValueListener batteryCallback;
    ScanState scanState = ScanState.NOT_SCANNING;
    /**
     * RESPONSE_WAITING from the moment processQueue sends until a reply is handled or an error is
     * dispatched. CONNECTED means the next command may go out at once.
     */
    ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private Context context;
    private ScanCallback scanListener;
    private Handler handler;
    /**
     * Time of the previous indication. A gap of more than 10 seconds resets the decoder before the
     * next chunk.
     */
    private long lastIndicationTime;
    private BluetoothGattCharacteristic writeCharacteristic, indicateCharacteristic;
    /**
     * Created lazily by getInstance; volatile so other threads see the assigned reference.
     */
    private volatile static LockManager instance = null;

    private String lockType;
    private int hardwareVersion;
    private int firmwareVersion;
    /**
     * True when the connected lock reports firmware version 10 or higher. Log fetching then asks
     * for ranges with GLR and steps 5 entries, instead of one GL per entry.
     */
    private boolean longBlocks;
    /**
     * Number of log entries reported by the last GLC reply. The fetch stops when logIndex reaches
     * it.
     */
    private int logCount;
    private int logIndex;
    /**
     * Range width for GLR requests, set to 5 in resetState. That matches the fixed step of 5 in
     * advanceLogFetch.
     */
    private int windowSize;
    private ArrayList<String> logBuffer;
    /**
     * Decides where a GLC reply goes: true starts the entry-by-entry fetch for requestLogs, false
     * reports the count to requestLogsCount.
     */
    private boolean fetchingLogs;
    /**
     * When true, a successful PBN, PMP, PSK, PLK or STZ reply queues the next command of that
     * chain. When false, the chain stops at the first reply.
     */
    private boolean awaitingInput;
    /**
     * Arguments of the PMP, PSK and PLK commands in the PBN chain, each reset to an empty string
     * by resetState.
     */
    private String firmwareParam;
    private String logParam;
    private String bootloaderParam;
    /**
     * Token taken from the GCT reply, with two bytes dropped from each end. It is passed with
     * lockKey into every encrypted command.
     */
    private byte[] commandToken;
    /**
     * Key bytes in a multiple of 16 from setLockKey, or BleConstants.KEY_ASCII when no key is
     * given.
     */
    private byte[] lockKey;
    /**
     * Counts processQueue passes that resend the same text as lastCommand. A token-mismatch reply
     * retries only while it is below 5.
     */
    private int retryCount;
    private OperationCallback dfuCallbacks;
    /**
     * Set from which zip paths startFirmwareUpdate received. onDfuStepDone clears the bootloader
     * flag first, then the firmware flag, one per finished step.
     */
    private boolean bootloaderUpdateNeeded = false;
    private boolean firmwareUpdateNeeded = false;
    /**
     * Number of DFU steps in this update, 1 or 2. onProgressChanged uses it to report step X of Y.
     */
    private int dfuStepCount = 1;
    private FirmwareState firmwareState;
    private String firmwareZipPath;
    private String bootloaderZipPath;
    private BluetoothDevice bluetoothDevice;
    /**
     * Address of the last lock that became ready. During DFU, scan results are matched against it
     * with isSameLock.
     */
    private String deviceAddress;
    private DfuServiceController dfuController;


    /**
     * Map shared with the caller, keyed "NAME_" plus the advertised name. Scan results fill it,
     * startScan clears it, and connectLock and queueCommand only reach locks found in it.
     */
    HashMap<String, DeviceInfo> lockCache;


    /**
     * Sets up both observers, then hands the rest to resetState. The handler, commandQueue and
     * scanListener only exist after that call, so it must stay last.
     */
    public LockManager(Context context, HashMap<String, DeviceInfo> rwLocks) {
        super(context);
        retryCount = 0;
        fetchingLogs = false;
        awaitingInput = false;
        longBlocks = false;

        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceReady(BluetoothDevice bluetoothDevice) {
                DebugLog.log("Device Ready : " + bluetoothDevice.getName());
                DebugLog.log("DFUState : " + firmwareState);

                deviceAddress = bluetoothDevice.getAddress();
                LockManager.this.bluetoothDevice = bluetoothDevice;

                connectionState = ConnectionState.CONNECTED;

                // Three cases. With no update running, the queue is drained. After a finished
                // update, the state returns to NOT_STARTED and onStart2 is reported. While
                // updating, a lock under its normal name gets the DFU command again, and one
                // already advertising a DFU name gets the DFU service started on it.
                if (firmwareState == FirmwareState.NOT_STARTED) {
                    processQueue(false);
                } else if (firmwareState == FirmwareState.FINISHED) {
                    firmwareState = FirmwareState.NOT_STARTED;
                    if (dfuCallbacks != null) {
                        dfuCallbacks.onStart2();
                    }
                } else {
                    if (DebugLog.isSngltyDevice(bluetoothDevice.getName())) {
                        DebugLog.log("Device name suggests, step 2 of DFU needed");
                        DebugLog.log("Firmware Update : " + firmwareUpdateNeeded + " Bootloader Update : " + bootloaderUpdateNeeded);
                        queueCommand(currentRequest, CommandCodec.getDfuCmd(), false);
                    } else if (DebugLog.isDfuName(bluetoothDevice.getName())) {
                        startDfu(bluetoothDevice);
                    }
                }
            }

            @Override
            public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
                DebugLog.log("Connecting to device : " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceDisconnecting(BluetoothDevice bluetoothDevice) {
                DebugLog.log("onDeviceDisconnecting : " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int i) {
                DebugLog.log("onDeviceDisconnected NLM: " + bluetoothDevice.getName());
                // While an update is running, every disconnect restarts scanning at once.
                // scanListener can then reconnect the lock when it advertises again under a DFU or
                // normal name.
                if (firmwareState == FirmwareState.PROCESSING) {
                    DebugLog.log("Starting to scan again in 2 seconds, as DFU processing");
                    startScan(scanCallback);
                }

                // Any disconnect leads the next queueCommand to look the lock up in lockCache and
                // reconnect.
                connectionState = ConnectionState.DISCONNECTED;
            }

            @Override
            public void onDeviceFailedToConnect(BluetoothDevice bluetoothDevice, int i) {
                DebugLog.log("onDeviceFailedToConnect : " + bluetoothDevice.getName() + " reason : " + i);
            }

            @Override
            public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
                DebugLog.log("Connected to device : " + bluetoothDevice.getName());
            }
        });

        // Bonding events are only logged; nothing here depends on bonding.
        setBondingObserver(new BondingObserver() {
            @Override
            public void onBonded(BluetoothDevice bluetoothDevice) {
                DebugLog.log("onBonded : " + bluetoothDevice.getName());
            }

            @Override
            public void onBondingFailed(BluetoothDevice bluetoothDevice) {
                DebugLog.log("onBondingFailed : " + bluetoothDevice.getName());
            }

            @Override
            public void onBondingRequired(BluetoothDevice bluetoothDevice) {
                DebugLog.log("onBondingRequired : " + bluetoothDevice.getName());
            }
        });

        lockCache = rwLocks;
        resetState(context);
    }


    /**
     * Joins the entries with "|". For example, ["a","b"] gives "a|b". An empty list skips the loop
     * and returns an empty string, which is what requestLogs delivers for a lock with no logs.
     */
    private String joinLogs(ArrayList<String> arrayList) {
        String concatLogs = "";
        for (int i = 0; i < arrayList.size(); i++) {
            concatLogs = TextUtils.join("|", arrayList);
        }
        return concatLogs;
    }

    /**
     * Later calls return the first instance and ignore their context and map arguments.
     */
    public static LockManager getInstance(Context context, HashMap<String, DeviceInfo> rwLocks) {
        if (instance == null) {
            instance = new LockManager(context, rwLocks);
        }
        return instance;
    }

    /**
     * Leaves RESPONSE_WAITING after a reply is handled, so that queueCommand accepts the next
     * command, including one a listener queues from its callback.
     */
    private void setConnected() {
        connectionState = ConnectionState.CONNECTED;
    }

    /**
     * Registers this object for DFU progress before starting the service. The bootloader zip wins
     * when both steps are pending, so one call uploads only one zip.
     */
    private void startDfu(BluetoothDevice bluetoothDevice) {
        DebugLog.log("Starting DFU process ...");
        DfuServiceListenerHelper.registerProgressListener(context, this);
        DebugLog.log("Registering callbacks for DFU process ...");

        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(bluetoothDevice.getAddress())
                .setDeviceName(bluetoothDevice.getName())
                .setKeepBond(false);

        // Android 8 and later need a notification channel before the DFU foreground service can
        // show its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }

        DebugLog.log("isBootloaderUpdateNeeded : " + bootloaderUpdateNeeded);
        DebugLog.log("isFirmwareUpdateNeeded : " + firmwareUpdateNeeded);
        if (bootloaderUpdateNeeded) {
            DebugLog.log("Doing Bootloader update onto : " + bluetoothDevice.getAddress() + " - " + bluetoothDevice.getName());
            dfuServiceInitiator.setZip(bootloaderZipPath);
        } else if (firmwareUpdateNeeded) {
            DebugLog.log("Doing Firmware update onto : " + bluetoothDevice.getAddress() + " - " + bluetoothDevice.getName());
            dfuServiceInitiator.setZip(firmwareZipPath);
        }
        // Kept so onError can abort this run before retrying.
        dfuController = dfuServiceInitiator.start(context, DFUService.class);
    }

    /**
     * Finds the listener for a failed command by its name alone. Both sides go through
     * stripParams, and the templates are built with dummy arguments, so any arguments match. A
     * command that matches nothing is only logged.
     */
    private void dispatchError(String latestCommand, LockError2 error) {
        ResultListener callback;

        // A reply's error clears the busy state first so the callback can queue another command;
        // a busy rejection or an undiscovered lock leaves the state as it is.
        if (error != LockError2.LOCK_BUSY_PROCESSING && error != LockError2.LOCK_DEVICE_NOT_DISCOVERED) {
            setConnected();
        }
        if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGtCmd()))) {
            callback = timeCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildStCmd(0)))) {
            callback = setTimeCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getClCmd()))) {
            callback = clearLogsCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildLoCmd("", 0)))) {
            callback = unlockCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildLcCmd("", 0)))) {
            callback = lockCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGlcCmd()))) {
            // A GLC error during requestLogs belongs to the logs listener, since that fetch starts
            // with GLC.
            if (!fetchingLogs) {
                callback = logsCountCallback;
            } else {
                callback = logsCallback;
            }
        } else if ((stripParams(latestCommand).equals(stripParams(CommandCodec.buildGlCmd(0)))) || (stripParams(latestCommand).equals(stripParams(CommandCodec.buildGlrCmd(0, 1))))) {
            callback = logsCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGbpCmd()))) {
            callback = batteryCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGdrCmd()))) {
            callback = revisionCommonCallback;
        } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildAnkCmd("", 0, 0L, 0L, false)))) {
            callback = keyCallback;
        } else if ((stripParams(latestCommand).equals(stripParams(CommandCodec.buildPmpCmd(""))))
                || (stripParams(latestCommand).equals(stripParams(CommandCodec.buildPskCmd(""))))) {
            callback = failureCallback;
        } else {
            DebugLog.log("Error received but no valid command was matched to throw error");
            return;
        }

        // Throw error now
        callback.onResult(error);
    }

    /**
     * Records the text in both lastCommand and lastDataSent, so the reply is decoded in the same
     * mode and matched to this command. Unencrypted text gets the whitelisted encoding; otherwise
     * commandToken and lockKey are needed.
     */
    private void sendCommand(String data, boolean unencrypted) {
        final byte[] value;
        lastCommand = new Pair<>(data, unencrypted);
        lastDataSent = new Pair<>(data, unencrypted);

        if (unencrypted) {
            value = CommandCodec.encodeWhitelistedCommand(data);
        } else {
            value = CommandCodec.encryptWithPrefix(data, commandToken, lockKey);
        }
        sendChunks(value);
    }

    /**
     * Entry point for every command. While a reply is awaited, the new command is rejected with
     * LOCK_BUSY_PROCESSING, reported to the callback of the new command. When disconnected, the
     * command is queued and a connection opened if the lock name is in lockCache; otherwise it is
     * taken off the queue again and LOCK_DEVICE_NOT_DISCOVERED is reported. When connected, it is
     * queued and sent at once.
     */
    private void queueCommand(ConnectionInfo request, String command, Boolean unencrypted) {
        LockError2 error;

        DebugLog.log("Queueing command : " + command);
        if (connectionState == ConnectionState.RESPONSE_WAITING) {
            error = LockError2.LOCK_BUSY_PROCESSING;
        } else if (connectionState == ConnectionState.DISCONNECTED) {
            currentRequest = request;
            commandQueue.add(new Pair<>(command, unencrypted));

            // Only locks seen by a scan since the last startScan can be reached. The connection is
            // asynchronous, and onDeviceReady drains the queue later.
            DeviceInfo info = lockCache.get("NAME_" + request.getName());
            if (info != null) {
                connectLock(info);
                return;
            }
            // Pair equality compares both members, so this takes back the first queued entry equal
            // to the one just added before the error is reported.
            commandQueue.remove(new Pair<>(command, unencrypted));
            error = LockError2.LOCK_DEVICE_NOT_DISCOVERED;
        } else if (connectionState == ConnectionState.CONNECTED) {
            currentRequest = request;
            commandQueue.add(new Pair<>(command, unencrypted));
            processQueue(false);
            return;
        } else {
            return;
        }
        dispatchError(command, error);
    }

    private void requestRevision(ConnectionInfo request, boolean unencrypted) {
        DebugLog.log("getDeviceRevision used, unencrypted : " + unencrypted);
        queueCommand(request, CommandCodec.getGdrCmd(), unencrypted);
    }

    /**
     * Sends the queue head, or starts its handshake. It sets lockKey from currentRequest on every
     * pass, so currentRequest must be set first. An empty queue leaves connectionState unchanged.
     */
    private void processQueue(boolean fromGct) {
        Pair<String, Boolean> queueHead;

        setLockKey(currentRequest.getKey());
        queueHead = commandQueue.peek();
        if (queueHead != null) {
            connectionState = ConnectionState.RESPONSE_WAITING;

            // Check if any command in commandQueue is already in lastCommand, we will set retry count
            if ((lastCommand != null) && lastCommand.first.equals(queueHead.first)) {
                retryCount += 1;
            } else {
                retryCount = 0;
            }

            // An unencrypted command needs no token and goes out at once. An encrypted one goes
            // out only on the pass that follows a GCT reply. Otherwise a handshake goes first, and
            // the command stays at the head.
            if (queueHead.second) {
                commandQueue.remove();
                sendCommand(queueHead.first, queueHead.second);
            } else if (fromGct) { // if GCT response just came we can wait, else sending handshake
                commandQueue.remove();
                sendCommand(queueHead.first, false);
            } else {
                sendHandshake();
            }
        }
    }

    /**
     * Splits the frame into 18-byte chunks, each written after DELAY_LONG plus index times
     * DELAY_SHORT, so they reach the lock in order. For example, 40 bytes become chunks of 18, 18
     * and 4 at indexes 0, 1 and 2. With no write characteristic, nothing is sent.
     */
    private void sendChunks(final byte[] bytes) {
        if (writeCharacteristic == null) {
            return;
        }

        int messageLength = bytes.length;
        int index = 0;
        int chunkSize = 18;

        while (messageLength > 0) {
            if (messageLength > 18) {
                chunkSize = 18;
            } else {
                chunkSize = messageLength;
            }

            final byte[] chunk = new byte[chunkSize];
            for (int i = 0; i < chunkSize; i++) {
                // The offset index*18 is right because only the last chunk may be shorter than 18.
                chunk[i] = bytes[(index * 18) + i];
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeChunk(chunk);
                }
            }, index * BleConstants.DELAY_SHORT + BleConstants.DELAY_LONG);
            index += 1;
            messageLength -= chunkSize;
        }
    }

    /**
     * Treats two MAC strings as one lock when their first 15 characters match, which is the first
     * five octets with the trailing colon. They also match when their 48-bit values differ by
     * exactly one. For example, AA:BB:CC:DD:EE:FF and AA:BB:CC:DD:EF:00 match through the second
     * test. Both strings must be non-null and at least 15 characters long.
     */
    private boolean isSameLock(String macOne, String macTwo) {
        long oneLong = Long.parseLong(macOne.replace(":", ""), 16);
        long twoLong = Long.parseLong(macTwo.replace(":", ""), 16);

        if (macOne.substring(0, 15).equals(macTwo.substring(0, 15)) || Math.abs(oneLong - twoLong) == 1) {
            return true;
        }
        return false;
    }

    private void writeChunk(byte[] bytes) {
        DebugLog.log("Writing " + bytes.length + " bytes in command");
        // Goes through the BleManager request queue, so writes run one after another behind other
        // pending operations.
        writeCharacteristic(writeCharacteristic, bytes).enqueue();
    }

    /**
     * Asks for entries logIndex through min(logIndex + windowSize - 1, logCount - 1). For example,
     * logIndex 10, windowSize 5 and logCount 12 give 14 > 11, so GLR(10, 11) is sent.
     */
    private void requestNextBlock() {
        int prep_gl;
        int sum = logIndex + windowSize;
        int sum_dec = sum - 1;
        if ((sum_dec) > (logCount - 1)) {
            prep_gl = logCount - 1;
        } else {
            prep_gl = sum_dec;
        }
        queueCommand(currentRequest, CommandCodec.buildGlrCmd(logIndex, prep_gl), false);
    }

    /**
     * Called after each GL or GLR reply. The index moves by the same size as the request, and the
     * joined buffer is delivered once it passes the end. For example, logCount 12 in block mode
     * fetches from 0, 5 and 10, then stops at 15.
     */
    private void advanceLogFetch() {
        if (longBlocks) {
            logIndex += 5;
        } else {
            logIndex += 1;
        }
        if (logIndex >= logCount) {
            // The state is already CONNECTED from onResponse. Setting it here again keeps delivery
            // independent of how this was reached.
            setConnected();
            logsCallback.onLogs(joinLogs(logBuffer));
        } else {
            if (longBlocks) {
                requestNextBlock();
            } else {
                requestLogEntry();
            }
        }
    }

    private void requestLogEntry() {
        queueCommand(currentRequest, CommandCodec.buildGlCmd(logIndex), false);
    }

    /**
     * Runs whenever the DFU service disconnects, which ends one upload step. If firmware is still
     * pending, the state stays PROCESSING, and the rescan from the disconnect observer brings the
     * lock back for step 2. Otherwise FINISHED lets the next onDeviceReady report onStart2.
     */
    private void onDfuStepDone() {

        if (bootloaderUpdateNeeded) {
            bootloaderUpdateNeeded = false;
        } else if (firmwareUpdateNeeded) {
            firmwareUpdateNeeded = false;
        }

        if (firmwareUpdateNeeded) { // Go to step 2
            DebugLog.log("Proceeding to step 2");
            firmwareState = FirmwareState.PROCESSING;
            DebugLog.log("Scanning must have started again on disconnect, to enter DFU mode again");
        } else {
            DebugLog.log("DFU Finished");
            firmwareState = FirmwareState.FINISHED;
        }
    }

    /**
     * Asks for a fresh command token, encrypted with lockKey alone. Only lastDataSent changes, so
     * the reply is read as GCT, while retries and errors still refer to the command that waits in
     * the queue.
     */
    private void sendHandshake() {
        lastDataSent = new Pair<>(CommandCodec.getGctCmd(), false);
        sendChunks(CommandCodec.encryptPayload(CommandCodec.getGctCmd(), lockKey));
    }

    /**
     * Returns the text before the first comma, or the whole text when there is none. For example,
     * "AB,12,3" gives "AB". All reply and error routing compares commands this way.
     */
    private String stripParams(String str) {
        if (!str.contains(",")) {
            return str;
        } else {
            return str.substring(0, str.indexOf(","));
        }
    }

    /**
     * Indications arrive in pieces. Each piece goes to the SLIP decoder, and nothing happens until
     * a whole frame is in. The decoded text starts with a status digit and a comma: '0' means
     * success, and the payload begins at index 2.
     */
    void onResponse(Data dataReceived) {
        LockError2 error;
        String res;
        boolean parsedCommandSuccess;
        String latestCommand;

        if (!CommandCodec.slipDecodeChunk(dataReceived.getValue())) {
            DebugLog.log("Decoding not done, waiting for next command");
            return;
        }

        res = CommandCodec.decodeCommand(lockKey, lastDataSent.second);
        parsedCommandSuccess = (res.charAt(0) == '0');

        DebugLog.log("Success : " + parsedCommandSuccess);
        DebugLog.log("lastDataSent : " + lastDataSent.first);

        latestCommand = lastDataSent.first;

        if (parsedCommandSuccess) { // no error
            if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGctCmd()))) { // GCT Command
                byte[] gctResult;

                // The GCT payload is read from the decoder's buffer with lockKey. Only a reply
                // longer than four bytes yields a token. For example, 20 bytes give a 16-byte
                // token from indexes 2 to 17.
                gctResult = CommandCodec.decryptBuffered(lockKey);
                if (gctResult.length > 4) {
                    // since Command Token is surrounded by extra unnecessary bytes
                    commandToken = new byte[gctResult.length - 4];
                    for (int i = 2; i < gctResult.length - 2; i++) {
                        commandToken[i - 2] = gctResult[i];
                    }

                    DebugLog.log("Command Token set as : " + DebugLog.toHex(commandToken));
                    // Now the waiting command at the head of the queue can be encrypted with the
                    // new token and sent.
                    processQueue(true);
                } else {
                    DebugLog.log("GCT response is smaller than minimum needed. Skipping");
                    return;
                }
                return;
            } else { // Normal data incoming
                CompleteListener callback;

                // Cleared before any listener runs, so follow-up commands queued below or by
                // listeners are accepted.
                setConnected();
                // PBN, PMP, PSK, PLK, STZ and SPR form a chain. While awaitingInput is true, each
                // success queues the next with currentRequest, and SPR reports completion through
                // addKeyCallback.
                if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildPbnCmd("")))) { // PBN
                    if (!awaitingInput) {
                        return;
                    }
                    queueCommand(currentRequest, CommandCodec.buildPmpCmd(firmwareParam), false);
                    return;
                }


                if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildPmpCmd("")))) { // PMP
                    if (!awaitingInput) {
                        callback = failureCallback;
                        callback.onComplete();
                        return;
                    }
                    queueCommand(currentRequest, CommandCodec.buildPskCmd(logParam), false);
                    return;
                }

                if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildPskCmd("")))) { // PSK
                    if (!awaitingInput) {
                        callback = resetCallback;
                        callback.onComplete();
                        return;
                    }
                    queueCommand(currentRequest, CommandCodec.buildPlkCmd(bootloaderParam), false);
                    return;
                }

                if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildPlkCmd("")))) { // PLK
                    if (!awaitingInput) {
                        return;
                    }
                    queueCommand(currentRequest, (CommandCodec.buildStzCmd()), false);
                    return;
                }

                if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildStzCmd()))) { // STZ Reset
                    if (!awaitingInput) {
                        return;
                    }
                    queueCommand(currentRequest, (CommandCodec.getSprCmd()), false);
                    return;
                }

                if (stripParams(latestCommand).equals(stripParams(CommandCodec.getSprCmd()))) { // SPR
                    callback = addKeyCallback;
                    callback.onComplete();
                    return;
                }

                if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGtCmd()))) { // GT
                    // The GT payload is parsed as a decimal long and passed on as the lock's time.
                    timeCallback.onTime(Long.parseLong(res.substring(2)));
                    return;
                }

                if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildStCmd(0)))) { // ST
                    callback = setTimeCallback;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getClCmd()))) { // CL
                    callback = clearLogsCallback;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildLoCmd("", 0)))) { // LO response
                    callback = unlockCallback;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildLcCmd("", 0)))) { // LC response
                    callback = lockCallback;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGlcCmd()))) { // GLC
                    // A GLC reply either answers requestLogsCount or starts the fetch for
                    // requestLogs. With zero logs, the empty buffer is delivered at once as an
                    // empty string.
                    logCount = Integer.parseInt(res.substring(2));
                    DebugLog.log("NoOfLogs : " + logCount + " FETCHING_LOGS_MODE : " + fetchingLogs);
                    if (fetchingLogs) {
                        if (logCount == 0) {
                            logsCallback.onLogs(joinLogs(logBuffer));
                            return;
                        } else {
                            // Request rest with 1st
                            if (longBlocks) {
                                requestNextBlock();
                            } else {
                                requestLogEntry();
                            }
                            return;
                        }
                    } else {
                        logsCountCallback.onStatus(logCount);
                        return;
                    }
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildGlCmd(0)))) { // GL
                    String gl = res.substring(2);
                    logBuffer.add(gl);
                    advanceLogFetch();
                    return;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildGlrCmd(0, 1)))) {
                    String block = res.substring(2);
                    String content = block.substring(0, block.length() - 1);

                    String[] split_logs = content.split("\\|");
                    DebugLog.log("SPLIT_LOGS : " + Arrays.toString(split_logs));
                    for (int j = 0; j < split_logs.length; j++) {
                        if (!(split_logs[j].equals(""))) {
                            logBuffer.add(split_logs[j]);
                        }
                    }

                    advanceLogFetch();
                    return;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGbpCmd()))) { // GBP
                    batteryCallback.onValue(Integer.parseInt(res.substring(2)));
                    return;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGdrCmd()))) { // GDR
                    revisionCommonCallback.onVersion(res.substring(2));
                    return;
                } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.buildAnkCmd("", 0, 0L, 0L, false)))) { // ANK
                    callback = keyCallback;
                } else {
                    DebugLog.log("Unhandled response : " + res.substring(2));
                    return;
                }

                callback.onComplete();
                return;
            }
        } else {
            // Error, dispatch callback depending on descriptor type
            DebugLog.log("Command execution error : Response received as - " + res);
            // Stays ERROR_CODE_UNDEFINED unless the text has the form "1,<number>".
            error = LockError2.ERROR_CODE_UNDEFINED;

            if (res.startsWith("1,")) {
                int errorCode;
                try {
                    String strErrCode = res.substring(res.indexOf(",") + 1);
                    errorCode = Integer.parseInt(strErrCode);

                    // A stale token is handled by queueing lastCommand again. Queueing an
                    // encrypted command makes processQueue send a new GCT first. Once retryCount
                    // reaches 5, the max-retry error is reported instead.
                    if ((errorCode == LockError2.ERROR_CODE_COMMAND_TOKEN_MISMATCH_OLD.getCode())
                            || (errorCode == LockError2.ERROR_CODE_COMMAND_TOKEN_MISMATCH.getCode())) {
                        // Command Token was invalidated for some reason, so request a new one and retry command
                        DebugLog.log("Resending command because GCT error");
                        if (retryCount < 5) {
                            setConnected();
                            queueCommand(currentRequest, lastCommand.first, lastCommand.second);
                            return;
                        } else {
                            error = LockError2.LOCK_GCT_ERROR_MAX_RETRY_REACHED;
                        }
                    } else {
                        DebugLog.log("Trying to initialize error object using code received : " + errorCode);
                        error = LockError2.fromCode(errorCode);
                    }
                } catch (NumberFormatException e) {
                    error = LockError2.ERROR_CODE_UNDEFINED;
                }
            } else if (stripParams(latestCommand).equals(stripParams(CommandCodec.getGdrCmd()))) { // GDR
                setConnected();
                requestRevision(currentRequest, true);
                return;
            }
        }

        // Routed by lastCommand rather than lastDataSent, so a failed handshake reaches the
        // listener of the command it was sent for.
        if (lastCommand != null) {
            dispatchError(lastCommand.first, error);
        } else {
            DebugLog.log("Error came before sending any command itself. Exiting");
        }
    }

    public void stopScan() {
        BluetoothLeScannerCompat.getScanner().stopScan(scanListener);
        scanState = ScanState.NOT_SCANNING;
    }

    /**
     * If a scan is already running, a non-null listener gets BLE_SCANNING_ALREADY. A null
     * listener, as passed from the DFU rescan, goes on to restart the scan. lockCache is cleared,
     * so only locks seen from now on can be connected.
     */
    public void startScan(DeviceCallback callback) {
        ScanSettings settings;
        ArrayList<ScanFilter> filters;

        // A running scan is reported and keeps running.
        if (scanState == ScanState.SCANNING && callback != null) {
            callback.onResult(LockError2.BLE_SCANNING_ALREADY);
            return;
        }

        scanCallback = callback;
        lockCache.clear();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setReportDelay(0);
        builder.setUseHardwareBatchingIfSupported(false);

        settings = builder.build();

        // An empty filter list reports every advertiser. Names are checked in scanListener.
        filters = new ArrayList<>();

        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanListener);
        DebugLog.log("NLM : Started scanning for locks");
        scanState = ScanState.SCANNING;
    }

    public void setDfuCallbacks(OperationCallback callbacks) {
        DebugLog.log("Setting DFU Callbacks");
        this.dfuCallbacks = callbacks;
    }

    /**
     * Returns everything to its idle state and drops all listeners and queued commands. The
     * handler is bound to the main looper, so chunk writes and the delayed DFU retry run on the
     * main thread.
     */
    void resetState(Context context1) {
        lockKey = BleConstants.KEY_ASCII;
        windowSize = 5;
        firmwareParam = "";
        logParam = "";
        bootloaderParam = "";

        lastIndicationTime = 0;
        handler = new Handler(context1.getMainLooper());
        context = context1;
        firmwareState = FirmwareState.NOT_STARTED;

        scanCallback = null;
        clearLogsCallback = null;
        unlockCallback = null;
        lockCallback = null;
        keyCallback = null;
        logsCountCallback = null;
        timeCallback = null;
        batteryCallback = null;
        revisionCommonCallback = null;
        logsCallback = null;
        setTimeCallback = null;
        failureCallback = null;
        resetCallback = null;
        addKeyCallback = null;

        commandQueue = new LinkedList<>();
        lastCommand = null;
        lastDataSent = null;
        currentRequest = null;

        connectionState = ConnectionState.DISCONNECTED;
        scanState = ScanState.NOT_SCANNING;

        lockType = null;
        hardwareVersion = -1;
        firmwareVersion = -1;

        // Each result with a non-empty name goes into lockCache under "NAME_" plus that name. A
        // known name keeps its first DeviceInfo, and only the RSSI is updated. Outside an update,
        // the result goes to scanCallback. During an update, a matching lock under a DFU or normal
        // name is reconnected.
        scanListener = new ScanCallback() {
            @Override
            public void onScanResult(int i, ScanResult scanResult) {
                String name;

                if ((scanResult.getScanRecord() != null) && (scanResult.getScanRecord().getDeviceName() != null)) {

                    if (!scanResult.getScanRecord().getDeviceName().equals("")) {
                        name = scanResult.getScanRecord().getDeviceName();

                        DeviceInfo deviceInfo;
                        if (lockCache.get("NAME_" + name) != null) {
                            deviceInfo = lockCache.get("NAME_" + name);
                        } else {
                            deviceInfo = new DeviceInfo(scanResult);
                            lockCache.put("NAME_" + name, deviceInfo);
                        }
                        deviceInfo.setRssi(scanResult.getRssi());

                        if (firmwareState == FirmwareState.NOT_STARTED) {
                            if (scanCallback != null) {
                                scanCallback.onDevice(deviceInfo);
                            }
                        } else {
                            // If lock in DFU mode detected that matches this address, connect and do DFU
                            if (deviceInfo.getName() != null) {
                                if (isSameLock(deviceInfo.getAddress(), deviceAddress)) {
                                    if (DebugLog.isDfuName(deviceInfo.getName()) || DebugLog.isSngltyDevice(deviceInfo.getName())) {

                                        // Connect to that device again
                                        connectLock(deviceInfo);
                                    }
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> list) {
            }

            @Override
            public void onScanFailed(int i) {
                // Reports BLE_SCANNING_FAILED only when a scan listener is set.
                ResultListener callback = scanCallback;
                if (callback != null) {
                    callback.onResult(LockError2.BLE_SCANNING_FAILED);
                }
            }
        };
    }

    /**
     * Ignores locks missing from lockCache. It stops the scan and copies type and versions from
     * the advertisement data; firmware 10 or higher turns on block log fetching. close() drops any
     * earlier connection before the new one. autoConnect is off, and retry(0, 100) asks the Nordic
     * library for no retries.
     */
    public void connectLock(DeviceInfo deviceInfo) {

        if (lockCache.get("NAME_" + deviceInfo.getName()) == null) {
            return;
        }


        BluetoothDevice device;
        ConnectRequest connectRequest;

        DebugLog.log("Connecting to - " + deviceInfo.getAddress() + " - " + deviceInfo.getName());
        stopScan();

        lockType = deviceInfo.getLockType();
        hardwareVersion = deviceInfo.getHardwareVersion();
        firmwareVersion = deviceInfo.getFirmwareVersion();
        if (firmwareVersion >= 10) {
            longBlocks = true;

        } else {
            longBlocks = false;
        }

        DebugLog.log("lockType : " + lockType + " hardwareVersion : " + hardwareVersion + " firmwareVersion : " + firmwareVersion);

        close();

        device = deviceInfo.getDevice();
        connectRequest = connect(device);
        connectRequest.useAutoConnect(false);
        connectRequest.retry(0, 100);
        connectRequest.enqueue();
    }

    /**
     * The lock's code from the request goes into the LO command together with keyType.
     */
    public void requestUnlock(ConnectionInfo request, int keyType, UnlockListener callback) {
        unlockCallback = callback;
        queueCommand(request, CommandCodec.buildLoCmd(request.getCode(), keyType), false);
    }

    public void requestLock(ConnectionInfo request, int value, LockListener callback) {
        lockCallback = callback;
        queueCommand(request, CommandCodec.buildLcCmd(request.getCode(), value), false);
    }

    public void requestSetTime(ConnectionInfo request, long time, SetTimeListener callback) {
        setTimeCallback = callback;
        queueCommand(request, CommandCodec.buildStCmd(time), false);
    }

    public void requestBatteryLevel(ConnectionInfo request, ValueListener callback) {
        batteryCallback = callback;
        queueCommand(request, CommandCodec.getGbpCmd(), false);
    }

    /**
     * Firmware below 10 is refused without sending. firmwareVersion is -1 until a lock has been
     * connected, so calls before any connection are refused as well.
     */
    public void addKey(ConnectionInfo request, String key, int keyType, Long validFrom, Long validTo, boolean expired, AddKeyListener callback) {
        keyCallback = callback;
        DebugLog.log("Adding new key");
        if (firmwareVersion < 10) {
            keyCallback.onResult(LockError2.LOCK_FW_VERSION_NOT_SUITABLE);
        } else {
            queueCommand(request, CommandCodec.buildAnkCmd(key, keyType, validFrom, validTo, expired), false);
        }
    }

    /**
     * A null zip path means that step is skipped. The count works out as follows. Both zips give 1
     * for the bootloader, then 2. Firmware only gives 0 + 1 = 1. Bootloader only gives 1. The DFU
     * command goes to the current lock, and the reconnect path in onDeviceReady and scanListener
     * carries the update on.
     */
    public void startFirmwareUpdate(ConnectionInfo request, String bootloaderZip, String firmwareZip) {
        firmwareState = FirmwareState.PROCESSING;
        dfuStepCount = 0;

        firmwareZipPath = firmwareZip;
        bootloaderZipPath = bootloaderZip;

        boolean fwExists = firmwareZip != null;
        boolean bootExists = bootloaderZip != null;

        if (!fwExists && !bootExists) {
            if (dfuCallbacks != null) {
                // Reported with no command sent, and firmwareState is rolled back so normal
                // commands keep working.
                dfuCallbacks.onError(Settings.protocolVersion, "Matching firmware not found");
            }
            firmwareState = FirmwareState.NOT_STARTED;
            return;
        }

        firmwareUpdateNeeded = fwExists;
        bootloaderUpdateNeeded = bootExists;

        if (bootExists) {
            dfuStepCount = 1;
        }

        if (fwExists) {
            dfuStepCount += 1;
        }

        DebugLog.log("Firmware Update : " + firmwareUpdateNeeded + " Bootloader Update : " + bootloaderUpdateNeeded);
        queueCommand(request, CommandCodec.getDfuCmd(), false);
    }

    public void requestClearLogs(ConnectionInfo request, ClearLogsListener callback) {
        clearLogsCallback = callback;
        queueCommand(request, CommandCodec.getClCmd(), false);
    }

    public void requestRevisionCommon(ConnectionInfo request, VersionListener callback) {
        revisionCommonCallback = callback;
        DebugLog.log("getDeviceRevisionCommon used");
        requestRevision(request, false);
    }

    /**
     * Clearing fetchingLogs makes the GLC reply report the count instead of starting a fetch.
     */
    public void requestLogsCount(ConnectionInfo request, LogsCountListener callback) {
        logsCountCallback = callback;
        DebugLog.log("getLogsCount received");
        fetchingLogs = false;
        logCount = 0;
        queueCommand(request, CommandCodec.getGlcCmd(), false);
    }

    /**
     * Clears the buffer and index before GLC. Its reply then drives GL or GLR requests until
     * logCount entries are collected.
     */
    public void requestLogs(ConnectionInfo request, LogsListener callback) {
        logsCallback = callback;
        DebugLog.log("getLogs received");
        fetchingLogs = true;
        logIndex = 0;
        logCount = 0;
        logBuffer = new ArrayList<>();
        queueCommand(request, CommandCodec.getGlcCmd(), false);
    }

    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        return new LockGattCallback();
    }

    /**
     * Disconnects or stops scanning only when needed, then resets state at once. The disconnect is
     * only enqueued, so its observer events may arrive after the reset.
     */
    public void cleanUp() {
        DebugLog.log("Cleaning up LockManagerInternal");
        if (connectionState != ConnectionState.DISCONNECTED) {
            disconnectLock();
        } else {
            DebugLog.log("Device is already disconnected");
        }

        if (scanState == ScanState.SCANNING) {
            stopScan();
        } else {
            DebugLog.log("Scanning is in stopped state already");
        }
        resetState(context);
    }

    /**
     * Copies each character's low byte and pads with zeros to the next multiple of 16. For
     * example, length 3 gives ((3 - 1) / 16 + 1) * 16 = 16 bytes, 16 gives 16, and 17 gives 32. A
     * null or blank key falls back to BleConstants.KEY_ASCII.
     */
    public void setLockKey(String str) {
        if ((str == null) || str.trim().equals("")) {
            DebugLog.log("Set the key of NORMAL LOCK as DEFAULT");
            lockKey = BleConstants.KEY_ASCII;
        } else {
            // find padded length
            int keyLength = ((str.length() - 1) / 16 + 1) * 16;
            lockKey = new byte[keyLength];

            for (int i = 0; i < str.length(); i++) {
                lockKey[i] = ((byte) str.charAt(i));
            }

            for (int i = str.length(); i < keyLength; i++) {
                lockKey[i] = 0;
            }

            DebugLog.log("Set the key of NORMAL LOCK");
        }
    }

    public void disconnectLock() {
        DebugLog.log("Disconnecting from device");
        disconnect().enqueue();
    }

    enum ScanState {
        SCANNING, NOT_SCANNING;
    }

    enum ConnectionState {
        DISCONNECTED, CONNECTED, RESPONSE_WAITING;
    }

    enum FirmwareState {
        NOT_STARTED, PROCESSING, FINISHED;
    }

    @Override
    public void onDeviceConnected(String s) {
        DebugLog.log("DFU : onDeviceConnected");
    }

    @Override
    public void onDeviceConnecting(String s) {
        DebugLog.log("DFU : onDeviceConnecting");
    }

    /**
     * The DFU service drops its link at the end of each upload, so this is where one step is
     * counted as done.
     */
    @Override
    public void onDeviceDisconnected(String s) {
        DebugLog.log("DFU : onDeviceDisconnected");
        onDfuStepDone();
    }

    @Override
    public void onDeviceDisconnecting(String s) {
        DebugLog.log("DFU : onDeviceDisconnecting");
    }

    /**
     * An aborted run returns to normal operation and reports the error to dfuCallbacks.
     */
    @Override
    public void onDfuAborted(String s) {
        DebugLog.log("DFU : onDfuAborted");
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
        firmwareState = FirmwareState.NOT_STARTED;
        if (dfuCallbacks != null) {
            dfuCallbacks.onError(Settings.sequence, "onDfuAborted occured");
        }
    }

    @Override
    public void onDfuCompleted(String s) {
        DebugLog.log("DFU : onDfuCompleted");
        // Only unregisters. Step bookkeeping happens in onDeviceDisconnected.
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
    }

    @Override
    public void onDfuProcessStarted(String s) {
        // dfuCallbacks is told onFinish when the DFU service reports the process started.
        DebugLog.log("DFU : onDfuProcessStarted");
        if (dfuCallbacks != null) {
            dfuCallbacks.onFinish();
        }
    }

    @Override
    public void onDfuProcessStarting(String s) {
        DebugLog.log("DFU : onDfuProcessStarting");
    }

    @Override
    public void onEnablingDfuMode(String s) {
        DebugLog.log("DFU : onEnablingDfuMode");
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        DebugLog.log("DFU : onError : " + error + " - " + errorType + " - " + message);
        // This one error code and type, seen before the update finished, aborts the run and starts
        // the DFU service again 5 seconds later on the last ready device. Every other error is
        // only logged.
        if ((error == 1029) && (errorType == 3) && (firmwareState != FirmwareState.FINISHED)) {
            DebugLog.log("Bootloader update already done. Now going to try firmware");
            dfuController.abort();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDfu(bluetoothDevice);
                }
            }, 5000);

        }
    }

    @Override
    public void onFirmwareValidating(String s) {
        DebugLog.log("DFU : onFirmwareValidating");
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        DebugLog.log("DFU : onProgressChanged : " + percent);
        if (dfuCallbacks != null) {
            // With two steps, the step number follows the pending flags. For example, a bootloader
            // at 40% reports (1, 2, 40), and the firmware after it reports (2, 2, percent).
            if (dfuStepCount == 2) { // both Firmware and bootloader
                if (bootloaderUpdateNeeded) {
                    dfuCallbacks.onProgress(1, 2, percent);
                } else {
                    dfuCallbacks.onProgress(2, 2, percent);
                }
            } else if (dfuStepCount == 1) { // bootloader or firmware only
                dfuCallbacks.onProgress(1, 1, percent);
            }
        }
    }

    private class LockGattCallback extends BleManager.BleManagerGattCallback {
        @Override
        protected void onServicesInvalidated() {
            // With the characteristics gone, sendChunks sends nothing until services are found
            // again.
            writeCharacteristic = null;
            indicateCharacteristic = null;
        }

        /**
         * Checks if the required services are supported.
         *
         * @return true if required service is supported, false if it isn't supported
         */
        @Override
        public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            boolean supported = false;
            boolean char1AndChar2Supported;
            boolean onlyChar1Writable = false;
            DebugLog.log("Checking if required services are supported");
            List<BluetoothGattService> svs = gatt.getServices();
            DebugLog.log("Listing the services present : ");
            for (int i = 0; i < svs.size(); i++) {
                DebugLog.log("Service " + i + ": " + svs.get(i).getUuid());
            }

            // The lock service comes first: it needs both characteristics and a write property on
            // the write characteristic. A device with only the DFU service is still accepted, so a
            // lock in DFU mode can be connected.
            BluetoothGattService service = gatt.getService(BleUuids.LOCK_SERVICE_UUID);
            BluetoothGattService dfuService = gatt.getService(BleUuids.DFU_SERVICE_UUID);

            if (service != null) {
                writeCharacteristic = service.getCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID);
                indicateCharacteristic = service.getCharacteristic(BleConstants.INDICATE_CHARACTERISTIC_UUID);

                if (writeCharacteristic != null) {
                    final int writeProperty = writeCharacteristic.getProperties();
                    if ((writeProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        onlyChar1Writable = true; // onlyChar1Writable is true if the command is writable on the current characteristic.
                    }
                } else {
                    DebugLog.log("Write request not supported on CHAR1");
                }

                char1AndChar2Supported = (writeCharacteristic != null) && (indicateCharacteristic != null) && onlyChar1Writable;
                return char1AndChar2Supported;
            } else if (dfuService != null) {
                DebugLog.log("DFU Service found");
                return true;
            } else {
                DebugLog.log("Required service not present");
            }
            return supported;
        }

        @Override
        protected void initialize() {
            LockManager.this.setIndicationCallback(indicateCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(BluetoothDevice bluetoothDevice, Data dataReceived) {

                    // A gap of more than 10 seconds since the previous indication resets the
                    // codec's decode state before this piece is fed to onResponse.
                    if ((System.currentTimeMillis() - lastIndicationTime) > 10000) {
                        CommandCodec.resetFreshDecode();
                    }

                    lastIndicationTime = System.currentTimeMillis();
                    DebugLog.log("Indication received on char2");
                    onResponse(dataReceived);

                }
            });
            // Indications on this characteristic carry every reply, so they must be on before any
            // command is sent.
            LockManager.this.enableIndications(indicateCharacteristic).enqueue();
        }
    }

}
