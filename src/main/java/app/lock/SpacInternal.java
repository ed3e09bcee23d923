/*
 * Drives a Bluetooth LE smart lock over a Nordic BleManager link. Public methods store a result
 * listener and pass a protobuf command to queueCommand, which connects first if needed and then
 * queues the command. Before each queued command is written, a token request goes out; the token
 * in its reply is stamped into every queued command, and the head is encrypted, split into 18-byte
 * chunks and written. The indication callback decodes each reply and routes it, by currentCommand,
 * to the matching listener or to dispatchError, while connectionState lets only one exchange run
 * at a time. Firmware updates use the same queue, then rescan, reconnect and hand the device to
 * the Nordic DFU service, whose callbacks step through a bootloader stage and then a firmware
 * stage.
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

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import lombok.SneakyThrows;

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

import app.core.DeviceInfo;
import app.core.LockError2;
import app.core.MessageType;
import app.core.OperationCallback;
import app.core.Settings;
import app.listeners.LogsListener;
import app.listeners.DeleteOacListener;
import app.listeners.CountListener;
import app.listeners.SetTimeListener;
import app.listeners.DeviceCallback;
import app.listeners.DeleteDbEntriesListener;
import app.listeners.SetConfigurationsListener;
import app.listeners.DeleteDbListener;
import app.listeners.MessageListener;
import app.listeners.DbEntriesListener;
import app.listeners.EntryUnlockListener;
import app.listeners.ClearLogsListener;
import app.listeners.ExitUnlockListener;
import app.listeners.DeleteRfCardListener;
import app.listeners.RestartListener;
import app.listeners.LogsCountListener;
import app.listeners.TextListener;
import app.listeners.TimeListener;
import app.listeners.AddRfCardListener;
import app.listeners.AddKeyListener;
import app.lock.ProtoCommands.CommandType;

import services.singularity.singularitysmartlocksdk.internal.proto.ProtoAPI;
import services.singularity.singularitysmartlocksdk.internal.proto.Types;
import services.singularity.singularitysmartlocksdk.sdk.dfu.DFUService;

/**
 * One object owns the GATT link, the scanner, the command queue and the pending listeners. Each
 * listener field keeps only the latest caller for its operation, so a second request of the same
 * kind replaces the first one's listener.
 */
public class SpacInternal extends BleManager implements DfuProgressListener {

    /**
     * Set on the first getInstance call. The constructor is also public, so callers can build
     * further instances that do not share this state.
     */
    private static volatile SpacInternal instance = null;
    /**
     * dbEntryType, dbEntryTotal and dbEntryIndex page GET_DB_ENTRIES requests. The three lists
     * below collect the entries of each payload type until sendDbEntries prints them.
     */
    private MessageType dbEntryType;
    private int dbEntryTotal;
    private ArrayList<Types.dblogentry> logEntries;
    private ArrayList<Types.dbrfidentry> rfidEntries;
    private ArrayList<Types.dboacentry> oacEntries;
    private int dbEntryIndex;
    /**
     * logCount comes from the GET_LOGS_COUNT reply, logIndex is the start of the next range to
     * request, and logRanges gathers the decoded range strings until they are joined for
     * getLogsCallback.
     */
    private int logCount;
    private int logIndex;
    private int logBatchSize;
    private ArrayList<String> logRanges;
    /**
     * Time of the previous indication. A gap of more than 10 s before the next one resets the
     * frame decoder.
     */
    private long lastIndicationTime;
    /**
     * Main-looper handler that spaces the chunk writes and delays the DFU restart in onError.
     */
    private Handler handler;
    private Context context;
    /**
     * Key used to encrypt outgoing frames and decrypt replies. sendNextCommand replaces it from
     * the credentials before each send.
     */
    private byte[] key;
    /**
     * Set after a successful SET_CONFIGURATIONS reply. While it is true, a disconnect starts a
     * rescan, and the next ready connection completes setConfigurationsCommand instead of sending
     * queued commands.
     */
    private boolean configuring = false;
    /**
     * Chosen in connectToDevice from the firmware version. It decides whether logIndex moves by a
     * whole batch or by one entry.
     */
    private boolean fastFetch = false;
    private String lockType;
    private int hardwareVersion;
    private int firmwareVersion;
    /**
     * getLogs and getLogsCount send the same count command, and this flag tells the count reply
     * which of the two flows it belongs to.
     */
    private boolean fetchingLogs = false;
    /**
     * Both characteristics are looked up in isRequiredServiceSupported and cleared in
     * onServicesInvalidated. writeChunks writes nothing while writeCharacteristic is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic indicationCharacteristic;
    /**
     * These flags record which DFU stages are still pending. advanceDfuStep clears the bootloader
     * flag before the firmware flag.
     */
    private boolean bootloaderUpdateNeeded = false;
    private boolean firmwareUpdateNeeded = false;
    private String bootloaderZipPath;
    private String firmwareZipPath;
    /**
     * Total number of DFU stages for this update, 1 or 2. onProgressChanged uses it to report the
     * stage number and stage count.
     */
    private int dfuStepCount = 1;
    DeviceCallback scanCallback;
    ClearLogsListener clearLogsCommand;
    EntryUnlockListener entryUnlockCommand;
    ExitUnlockListener exitUnlockCommand;
    AddKeyListener addNewKeyCallback;
    AddRfCardListener addRfCardCommand;
    RestartListener restartCallback;
    DeleteRfCardListener deleteRfCardCommand;
    DeleteOacListener deleteOacCommand;
    SetConfigurationsListener setConfigurationsCommand;
    /**
     * Counts consecutive sends of identical command bytes. A token-mismatch reply is retried only
     * while it is below 5.
     */
    private int retryCount = 0;
    /**
     * lastSentCommand is the last real command written and is used for retries and for error
     * routing. currentCommand is what the next reply answers, which is either that command or a
     * token request.
     */
    Pair<byte[], ProtoCommands.CommandType> lastSentCommand;
    Pair<byte[], ProtoCommands.CommandType> currentCommand;
    /**
     * NOT_STARTED means normal command handling, PROCESSING means a DFU stage is under way or
     * pending, and FINISHED lasts until the next ready connection resets it.
     */
    private DfuState dfuState;
    /**
     * Both are refreshed on every ready connection. The scanner compares deviceAddress with new
     * results so it reconnects to the same lock during DFU or configuration.
     */
    private BluetoothDevice dfuDevice;
    private String deviceAddress;
    private OperationCallback dfuListener = null;
    TextListener errorCodeListener;
    LogsCountListener getLogsCountCallback;
    TimeListener getTimeCallback;
    LogsListener getLogsCallback;
    SetTimeListener setTimeCommand;
    MessageListener chunkListener;
    DbEntriesListener getDbEntriesCallback;
    CountListener dbEntriesCountCallback;
    DeleteDbListener deleteDbCommand;
    DeleteDbEntriesListener deleteDbEntriesCommand;
    /**
     * Token inserted into every command this class builds. Commands already queued are rewritten
     * by updateQueuedCommands whenever a new token reply arrives.
     */
    private ByteString commandToken;
    private DfuServiceController dfuController;

    /**
     * Lets startScan refuse a second scan with BLE_SCANNING_ALREADY and lets cleanup know whether
     * a scan must be stopped.
     */
    enum ScanState {
        SCANNING, NOT_SCANNING //Status if scanning started
    }

    /**
     * Keyed by "NAME_" plus the advertised name. Scan results fill it, and connectToDevice and
     * queueCommand only reach devices found here.
     */
    HashMap<String, DeviceInfo> lockDevicesByName;

    ConnectionState connectionState = ConnectionState.DISCONNECTED;

    ScanState scanState = ScanState.NOT_SCANNING;

    /**
     * FIFO of command bytes paired with their type. The head is only peeked while a token is
     * requested and is removed only when it is actually sent.
     */
    Queue<Pair<byte[], ProtoCommands.CommandType>> commandQueue = new LinkedList<>();

    /**
     * Credentials of the last queued call. Commands issued internally (log ranges, DB pages,
     * retries, the restart after configuration, the DFU second stage) reuse them, and their extra
     * value supplies the key.
     */
    app.core.ConnectionInfo currentCredentials;


    /**
     * DISCONNECTED means the queue triggers a connect, CONNECTED means idle and ready to send, and
     * RESPONSE_WAITING means an exchange is in flight, so new commands are rejected with
     * LOCK_BUSY_PROCESSING.
     */
    enum ConnectionState {
        DISCONNECTED, CONNECTED, RESPONSE_WAITING
    }

    enum DfuState {
        NOT_STARTED, PROCESSING, FINISHED
    }


    /**
     * The same callback object must be passed to both startScan and stopScan on the scanner, so it
     * is kept here and rebuilt only by initialize.
     */
    private no.nordicsemi.android.support.v18.scanner.ScanCallback scanner;

    /**
     * Only the first call's context and device map are kept; later calls ignore their arguments
     * and return the stored instance.
     */
    public static SpacInternal getInstance(Context context, HashMap<String, DeviceInfo> lockDevicesByName) {
        if (instance == null) {
            instance = new SpacInternal(context, lockDevicesByName);
        }
        return instance;
    }

    /**
     * Registers the observers before initialize sets every other field. The device map is stored
     * by reference, so scan results also appear in the caller's map.
     */
    public SpacInternal(Context context, HashMap<String, DeviceInfo> lockDevicesByName) {
        super(context);

        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceReady(
                    final BluetoothDevice device) {
                DebugLog.log("Device Ready : " + device.getName() + " DFU : " + dfuState.toString());
                // Recorded so that later scan results can be matched to this lock by address, and
                // so that onError can restart DFU on this device.
                deviceAddress = device.getAddress();
                dfuDevice = device;
                connectionState = ConnectionState.CONNECTED;

                // Order of checks: in the idle state a token request starts for the queued
                // command; configuring takes precedence over the DFU states; FINISHED resets DFU
                // and calls onStart2; otherwise the device name decides whether the DFU command is
                // queued again or startDfu hands the device to the DFU service.
                if (dfuState == DfuState.NOT_STARTED && !configuring) {
                    sendNextCommand(false);
                }else if(configuring){
                    configuring = false;
                    if(setConfigurationsCommand!=null) setConfigurationsCommand.onComplete();
                }
                else if(dfuState == DfuState.FINISHED){
                    dfuState = DfuState.NOT_STARTED;
                    if(dfuListener!=null) dfuListener.onStart2();
                }
                else if(DebugLog.isSpacDevice(device.getName())){
                    DebugLog.log("Device name suggests, step 2 of DFU needed");
                    DebugLog.log("Firmware Update : " + firmwareUpdateNeeded + " Bootloader Update : " + bootloaderUpdateNeeded);
                    // The state was just set to CONNECTED, so queueCommand sends this through the
                    // usual token request, and its send sets dfuState to PROCESSING again.
                    queueCommand(currentCredentials, ProtoCommands.buildDfuCommand(commandToken), ProtoCommands.CommandType.DFU);
                }
                else if(DebugLog.isSpacdName(device.getName())){
                     startDfu(device);
                }

            }

            @Override
            public void onDeviceConnecting(
                    final BluetoothDevice device) {
                DebugLog.log("Connecting to device : " + device.getName());
            }

            @Override
            public void onDeviceDisconnecting(final BluetoothDevice device) {
                DebugLog.log("onDeviceDisconnecting : " + device.getName());
            }

            @Override
            public void onDeviceDisconnected(final BluetoothDevice device, int para2) {
                DebugLog.log("onDeviceDisconnected : " + device.getName());
                // A disconnect is expected while DFU is running. Scanning restarts with the stored
                // callback, and the scanner's non-idle branch reconnects when the address matches.
                if(dfuState == DfuState.PROCESSING){
                    DebugLog.log("Starting to scan again in 2 seconds, as DFU processing");
                    startScan(scanCallback);
                }
                else if(dfuState != DfuState.FINISHED && configuring){
                    DebugLog.log("Starting to scan again in 2 seconds, as configs being set");
                    startScan(scanCallback);
                }

                // Commands left in the queue stay there and are sent after the next ready
                // connection.
                connectionState = ConnectionState.DISCONNECTED;
            }

            @Override
            public void onDeviceFailedToConnect(
                    final BluetoothDevice device, int para2) {
                DebugLog.log("onDeviceFailedToConnect : " + device.getName() + " reason : " + para2);
            }

            @Override
            public void onDeviceConnected(final BluetoothDevice device) {

                DebugLog.log("Connected to device : " + device.getName());
            }
        });

        // Bonding events are only logged and do not change any state.
        setBondingObserver(new BondingObserver() {
            @Override
            public void onBonded(
                    final BluetoothDevice device) {
                DebugLog.log("onBonded : " + device.getName());
            }

            @Override
            public void onBondingFailed(final BluetoothDevice device) {
                DebugLog.log("onBondingFailed : " + device.getName());
            }

            @Override
            public void onBondingRequired(final BluetoothDevice device) {
                DebugLog.log("onBondingRequired : " + device.getName());
            }
        });

        this.lockDevicesByName = lockDevicesByName;
        initialize(context);
    }

    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        // Each call creates a fresh callback, which captures the outer fields through
        // SpacInternal.this.
        return new GattCallback();
    }

    private class GattCallback extends BleManager.BleManagerGattCallback {

        @Override
        protected void onServicesInvalidated() {
            // Clearing these makes writeChunks skip writes until services are discovered again.
            writeCharacteristic = null;
            indicationCharacteristic = null;
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            DebugLog.log("Checking if required services are supported");

            List<BluetoothGattService> services;
            services = gatt.getServices();
            DebugLog.log("Listing the services present : ");
            for (int i = 0; i < services.size(); i++) {
                DebugLog.log("Service " + i + ": " + services.get(i).getUuid());
            }

            final BluetoothGattService service = gatt.getService(app.core.BleUuids.LOCK_SERVICE_UUID);

            final BluetoothGattService dfuService = gatt.getService(app.core.BleUuids.DFU_SERVICE_UUID);

            if (service != null) {
                DebugLog.log("Listing the characteristics present : ");
                for (int i = 0; i < service.getCharacteristics().size(); i++) {
                    DebugLog.log("Characteristic " + i + ": " + service.getCharacteristics().get(i).getUuid());
                }
            }
            if (service != null) {
                writeCharacteristic = service.getCharacteristic(
                        BleConstants.WRITE_CHARACTERISTIC_UUID);
                indicationCharacteristic = service.getCharacteristic(
                        BleConstants.INDICATE_CHARACTERISTIC_UUID);

                boolean writeRequest = false;
                if (writeCharacteristic != null) {
                    final int rxProperties = writeCharacteristic.getProperties();
                    writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                } else {
                    DebugLog.log("Write request not supported on CHAR1");
                }

                return writeCharacteristic != null && indicationCharacteristic != null && writeRequest;
            } else if (dfuService != null) {
                DebugLog.log("DFU Service found");
                return true;
            } else {
                DebugLog.log("Required service not present");
                return false;
            }
        }

        @Override
        protected void initialize() {
            // The callback is attached before indications are enabled, so the first indication
            // cannot arrive unhandled.
            SpacInternal.this.setIndicationCallback(indicationCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(final BluetoothDevice device, Data data) {
                    // lastIndicationTime starts at 0, so the first indication after initialize
                    // always resets the decoder. After that, only a gap longer than 10 000 ms
                    // discards a partly decoded frame.
                    if ((System.currentTimeMillis() - lastIndicationTime) > 10000) {
                        // Reset the decoder after a long pause between indications
                        ProtoCommands.resetFreshDecode();
                    }
                    lastIndicationTime = System.currentTimeMillis();
                    DebugLog.log("Indication received on char2");
                    handleIndication(data);
                }
            });
            // Enabling is enqueued in BleManager's request queue and runs as part of its
            // connection setup.
            SpacInternal.this.enableIndications(indicationCharacteristic).enqueue();
        }
    }

    /**
     * Restores every field to its starting value: listeners are nulled, the queue and entry lists
     * are emptied, states are set to idle, batch size is 5, and versions are -1. It also builds a
     * new Handler and a new scan callback. The constructor and cleanup both call it.
     */
    void initialize(Context context) {
        DebugLog.log("Initialzing SPACManager");
        // Used until setKey runs in sendNextCommand; setKey's null or blank case uses KEY_ASCII
        // rather than this constant.
        key = BleConstants.DEFAULT_KEY_ASCII;
        logBatchSize = 5;
        lastIndicationTime = 0;
        handler = new Handler(context.getMainLooper());
        this.context = context;
        dfuState = DfuState.NOT_STARTED;
        // Commands built before the first token reply carry this eight-byte token until
        // updateQueuedCommands rewrites them.
        commandToken = ByteString.copyFrom(
                new byte[]{0, 0, 0, 0,
                        0, 0, 0, 0});

        scanCallback = null;
        clearLogsCommand = null;
        entryUnlockCommand = null;
        exitUnlockCommand = null;
        addNewKeyCallback = null;
        addRfCardCommand = null;
        setConfigurationsCommand = null;
        getLogsCountCallback = null;
        getTimeCallback = null;
        getLogsCallback = null;
        setTimeCommand = null;
        errorCodeListener = null;
        chunkListener = null;
        deleteRfCardCommand = null;
        deleteOacCommand = null;
        getDbEntriesCallback = null;
        dbEntriesCountCallback = null;
        deleteDbCommand = null;
        deleteDbEntriesCommand = null;

        commandQueue = new LinkedList<>();
        logEntries = new ArrayList<>();
        oacEntries = new ArrayList<>();
        rfidEntries = new ArrayList<>();
        lastSentCommand = null;
        currentCommand = null;
        currentCredentials = null;

        connectionState = ConnectionState.DISCONNECTED;
        scanState = ScanState.NOT_SCANNING;

        lockType = null;
        hardwareVersion = -1;
        firmwareVersion = -1;

        scanner = new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final no.nordicsemi.android.support.v18.scanner.ScanResult result) {
                // Only results that advertise a non-empty name are used, because the map key is
                // built from the name.
                if(result.getScanRecord()!=null && result.getScanRecord().getDeviceName()!=null) {
                    if (result.getScanRecord().getDeviceName() != null && !result.getScanRecord().getDeviceName().equals("")) {
                        String names = result.getScanRecord().getDeviceName();
                        DeviceInfo dev = null;
                        // An existing DeviceInfo is reused so that the same object carries the
                        // latest RSSI. Unknown names get a new entry built from the scan result.
                        if (lockDevicesByName.get("NAME_" + names) != null) {
                            dev = lockDevicesByName.get("NAME_" + names);
                        } else {
                            dev = new DeviceInfo(result);
                            lockDevicesByName.put("NAME_" + names, dev);
                        }
                        dev.setRssi(result.getRssi());
                        dev.setName(names);


                        // When idle, every result goes to the app's callback. During DFU or
                        // configuration, only a result whose address matches the last ready device
                        // and whose name passes either DebugLog check leads to an automatic
                        // connect.
                        if (dfuState == DfuState.NOT_STARTED && !configuring) {
                            scanCallback.onDevice(dev);
                        } else if (dev.getName() != null && matchesAddress(dev.getAddress(), deviceAddress) && (DebugLog.isSpacdName(dev.getName()) || DebugLog.isSpacDevice(dev.getName()))) {
                            connectToDevice(dev);
                        }
                    }
                }

            }

            @Override
            public void onBatchScanResults(final List<no.nordicsemi.android.support.v18.scanner.ScanResult> results) {


            }

            @Override
            public void onScanFailed(final int errorCode) {
                // Failure is reported through the stored callback; scanState keeps the value set
                // in startScan.
                scanCallback.onResult(LockError2.BLE_SCANNING_FAILED);
            }
        };
        DebugLog.log("Initialzing SPACManager done");
    }

    /**
     * Ends RESPONSE_WAITING so that queueCommand sends again. It is called on success replies
     * other than token replies, and by dispatchError for most errors.
     */
    void markConnected() {
        connectionState = ConnectionState.CONNECTED;
    }

    void updateQueuedCommands(ByteString commandToken) {
        // Drains the queue, rewrites each command with the new token and refills it. Stack.addAll
        // copies in push order, so for example [A, B] comes back as [A', B']. Any command the
        // rewrite returns null for is dropped.
        DebugLog.log("updateAllQueuedCommands : " + commandToken + " Current Queue Size : " + commandQueue.size());
        Stack<Pair<byte[], ProtoCommands.CommandType >> tempStack = new Stack<>();
        byte[] currentEntry;
        while (!commandQueue.isEmpty()) {
            Pair<byte[], ProtoCommands.CommandType> currentPair = commandQueue.poll();
            currentEntry = ProtoCommands.updateCommandToken(currentPair.first, commandToken);
            if (currentEntry != null) {
                tempStack.push( new Pair<byte[], CommandType>(currentEntry, currentPair.second));
            } else {
                DebugLog.log("Unable to update command token into queued command");
            }

        }

        commandQueue.addAll(tempStack);

        DebugLog.log("Updating commands done : Commands left in queue - " + commandQueue.size());
    }

    /**
     * For example, a 20-character key gives ((19 / 16) + 1) * 16 = 32 bytes: characters go into
     * indexes 0 to 19 and 20 to 31 are zero. A 16-character key stays at 16 bytes, and a
     * 1-character key becomes 16 bytes.
     */
    public void setKey(String usedKey) {
        // Key bytes are zero-padded up to a multiple of 16
        if(usedKey!=null && !usedKey.trim().equals("")) {
            int generatedKeyLength = (((usedKey.length() - 1) / 16) + 1) * 16;
            key = new byte[generatedKeyLength];
            for (int i = 0; i < usedKey.length(); i++) {
                // Each char is cast to a byte, so only the low 8 bits of each character are kept.
                key[i] = (byte) usedKey.charAt(i);
            }

            for (int i = usedKey.length(); i < generatedKeyLength; i++) {
                key[i] = 0x0000;
            }
        }else {
            // Null, empty or whitespace-only input falls back to KEY_ASCII.
            key = BleConstants.KEY_ASCII;
        }
    }

    public void stopScan() {
        // Stops the scan started with this same scanner object and marks the state idle, whether
        // or not a scan was running.
        no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat.getScanner().stopScan(scanner);
        scanState = ScanState.NOT_SCANNING;
    }

    public void startScan(final DeviceCallback callback) {
        // The new callback is not stored when a scan is already running; it only receives the
        // BLE_SCANNING_ALREADY result.
        if (scanState == ScanState.SCANNING) {
            callback.onResult(LockError2.BLE_SCANNING_ALREADY);
            return;
        }
        scanCallback = callback;
        // Clearing the map means only devices seen in this scan can be connected through
        // connectToDevice or queueCommand.
        lockDevicesByName.clear();

        no.nordicsemi.android.support.v18.scanner.ScanSettings.Builder builder =
                new no.nordicsemi.android.support.v18.scanner.ScanSettings.Builder();
        builder.setScanMode(no.nordicsemi.android.support.v18.scanner.ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setReportDelay(0);
        builder.setUseHardwareBatchingIfSupported(false);

        no.nordicsemi.android.support.v18.scanner.ScanSettings settings = builder.build();

        // The filter list is empty, so every advertiser is reported and onScanResult does the name
        // filtering.
        ArrayList<no.nordicsemi.android.support.v18.scanner.ScanFilter> filters = new ArrayList<no.nordicsemi.android.support.v18.scanner.ScanFilter>();

        no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanner);
        DebugLog.log("SM : Started scanning for locks");
        scanState = ScanState.SCANNING;
    }

    public void setDfuCallbacks(final OperationCallback listener) {
        DebugLog.log("Setting DFU Callbacks");
        dfuListener = listener;

    }


    // Addresses match when the first 15 characters are equal or the values differ by one
    private boolean matchesAddress(String first, String second) {
        // Colons are removed and the rest is parsed as hex, so a non-hex string throws
        // NumberFormatException. The first 15 characters cover five octets and their separators,
        // so addresses that differ only in the last octet match. The numeric check also matches
        // neighbours across an octet boundary, such as a last octet rolling from FF to 00.
        long firstMac = Long.parseLong(first.replace(":", ""), 16);
        long secondMac = Long.parseLong(second.replace(":", ""), 16);
        return (first.substring(0, 15).equals(second.substring(0, 15))) || (Math.abs(firstMac - secondMac) == 1);
    }

    public void connectToDevice(final DeviceInfo dev) {
        // Only devices recorded by the scanner in the name map can be connected; any other device
        // makes this return without doing anything.
        if (lockDevicesByName.get("NAME_" + dev.getName()) == null) {
            return;
        }
        DebugLog.log("Connecting to - " + dev.getAddress() + " - " + dev.getName());
        // Scanning stops first, and the lock type and versions are copied from the scan data for
        // use during this connection.
        stopScan();
        lockType = dev.getLockType();
        hardwareVersion = dev.getHardwareVersion();
        firmwareVersion = dev.getFirmwareVersion();
        // For example, firmware version 10 or higher moves logIndex by logBatchSize in
        // fetchNextLogBatch, while version 9 or the initial -1 moves it by one.
        if (firmwareVersion >= 10) {
            fastFetch = true;
        } else {
            fastFetch = false;
        }

        DebugLog.log("lockType : " + lockType + " hardwareVersion : " + hardwareVersion + " firmwareVersion : " + firmwareVersion);

        BluetoothDevice device = dev.getDevice();

        // close() drops any previous link before connecting. autoConnect is off, and retry(0, 100)
        // asks for no retries.
        close();
        ConnectRequest connRequest = connect(device);
        connRequest.useAutoConnect(false);
        connRequest.retry(0, 100);
        connRequest.enqueue();
    }


    public void setTime(app.core.ConnectionInfo credential, long time, SetTimeListener setTimeCommand) {
        // Stores the listener first, because a synchronous failure inside queueCommand is reported
        // through it.
        this.setTimeCommand = setTimeCommand;
        queueCommand(credential, ProtoCommands.buildSetTimeCommand(commandToken, time), CommandType.SET_TIME);
    }

    public void addNewKey(app.core.ConnectionInfo credential, String key, int keyType, Long validFrom, Long validTo, boolean expired, AddKeyListener callback) {
        addNewKeyCallback = callback;
        DebugLog.log("Adding new key");
        queueCommand(credential, ProtoCommands.buildAddKeyCommand(commandToken, key, keyType, validFrom, validTo, expired), ProtoCommands.CommandType.ADD_NEW_KEY);
    }

    void handleIndication(Data data) {
        if (data.getValue() != null) {
            DebugLog.log("Data Just IN : " + data.getValue().length + " : " + DebugLog.toHex(data.getValue()));
        }
        // slipDecodeChunk returns true only once a complete frame has been gathered. Until then
        // each chunk is buffered and nothing else happens.
        if (ProtoCommands.slipDecodeChunk(data.getValue())) {
            try {
                // The decrypted text form is used only to parse log ranges and to log unhandled
                // replies; the raw bytes are parsed as protobuf.
                String response = ProtoCommands.decodeToString(key);
                byte[] rawProtoResponse = ProtoCommands.decryptBuffered(key);
                DebugLog.log("Decoded data : ip for proto : " + Arrays.toString(rawProtoResponse));
                ProtoAPI.Response protoResponse = null;
                try {
                    protoResponse = ProtoAPI.Response.parseFrom(rawProtoResponse);
                    DebugLog.log("Proto response error code set as : " + protoResponse.getErrorCode().getValueDescriptor());
                    // Every parsed reply, success or not, reports its error-code name to
                    // errorCodeListener if one is set.
                    if (errorCodeListener != null)
                        errorCodeListener.onText(protoResponse.getErrorCode().getValueDescriptor().toString());
                    if (protoResponse.getErrorCode() == Types.error_code.NONE) {
                        // A token reply stores the token, rewrites the queued commands and sends
                        // the queue head for real. The state stays RESPONSE_WAITING across the
                        // whole pair of exchanges.
                        if (currentCommand.second == CommandType.GET_COMMAND_TOKEN) {
                            commandToken = protoResponse.getGctr().getToken();
                            DebugLog.log("Command Token received as : " + DebugLog.toHex(commandToken.toByteArray()));
                            updateQueuedCommands(commandToken);
                            sendNextCommand(true);
                        } else {
                            // The exchange is ended before the listener runs, so a listener can
                            // queue its next command immediately.
                            markConnected();

                            if (currentCommand.second == CommandType.GET_TIME) {

                                long timeStamp = protoResponse.getGtr().getT().getT();
                                DebugLog.log("Timestamp retrieved as : " + timeStamp);
                                getTimeCallback.onTime(timeStamp);
                            } else if (currentCommand.second == CommandType.SET_TIME) {
                                setTimeCommand.onComplete();

                            } else if (currentCommand.second == CommandType.CLEAR_LOGS) {
                                clearLogsCommand.onComplete();
                            } else if (currentCommand.second == CommandType.ENTRY_UNLOCK) {
                                entryUnlockCommand.onComplete();
                            } else if (currentCommand.second == CommandType.EXIT_UNLOCK) {
                                exitUnlockCommand.onComplete();
                            } else if (currentCommand.second == CommandType.GET_LOGS_COUNT) {
                                //False = Only count of the logs
                                logCount = protoResponse.getGdcr().getCount();
                                DebugLog.log("NoOfLogs : " + logCount + " FETCHING_LOGS_MODE : " + fetchingLogs);
                                if (fetchingLogs) {
                                    // With zero stored logs, the listener gets the join of an
                                    // empty list, which is an empty string, and no range request
                                    // is sent.
                                    if (logCount == 0) {
                                        getLogsCallback.onLogs(joinLogs(logRanges));
                                    } else {
                                        fetchLogsRange();
                                    }
                                } else {
                                    getLogsCountCallback.onStatus(logCount);
                                }
                            } else if (currentCommand.second == CommandType.GET_LOGS_RANGE) {
                                // Drops the first two characters and the last one, splits on '|'
                                // and keeps the non-empty pieces. For example, "XYa||bZ" gives
                                // "a||b", which is split into a, an empty piece and b, and yields
                                // a and b.
                                String[] splitLogs = response.substring(2).substring(0, response.substring(2).length() - 1).split("\\|");
                                DebugLog.log("SPLIT_LOGS : " + Arrays.toString(splitLogs));
                                for (int i = 0; i < splitLogs.length; i++) {
                                    if (!splitLogs[i].equals("")) {
                                        logRanges.add(splitLogs[i]);
                                    }
                                }
                                fetchNextLogBatch();
                            } else if (currentCommand.second == CommandType.GET_DB_ENTRIES_COUNT) {
                                int count = protoResponse.getGdcr().getCount();

                                dbEntriesCountCallback.onCount(count);
                            } else if (currentCommand.second == CommandType.DELETE_DB_ENTRIES) {
                                deleteDbEntriesCommand.onFinish();
                            } else if (currentCommand.second == CommandType.DELETE_DB) {
                                deleteDbCommand.onFinish();
                            } else if (currentCommand.second == CommandType.GET_DB_ENTRIES) {
                                List list;
                                // The payload case decides which list receives the entries. A
                                // reply with any other payload adds nothing but still advances the
                                // paging.
                                if (protoResponse.getPayloadCase().getNumber() == ProtoAPI.Response.PayloadCase.GDERLE.getNumber()) {
                                    DebugLog.log("GET_DB_ENTRIES Log case");
                                    list = protoResponse.getGderle().getDbLogEntryList();
                                    logEntries.addAll(list);
                                } else if (protoResponse.getPayloadCase().getNumber() == ProtoAPI.Response.PayloadCase.GDEROE.getNumber()) {
                                    DebugLog.log("GET_DB_ENTRIES OAC case");
                                    list = protoResponse.getGderoe().getDbOacEntryList();
                                    oacEntries.addAll(list);
                                } else if (protoResponse.getPayloadCase().getNumber() == ProtoAPI.Response.PayloadCase.GDERRE.getNumber()) {
                                    DebugLog.log("GET_DB_ENTRIES RF case");
                                    list = protoResponse.getGderre().getDbRfidEntryList();
                                    rfidEntries.addAll(list);
                                }
                                sendDbEntries();
                            } else if (currentCommand.second == CommandType.SET_CONFIGURATIONS) {
                                // Success starts a restart with no restart listener. The
                                // disconnect then triggers a rescan, and the next ready connection
                                // calls setConfigurationsCommand.onComplete.
                                configuring = true;
                                restartDevice(currentCredentials, null);
                            } else if (currentCommand.second == CommandType.ADD_NEW_KEY) {
                                addNewKeyCallback.onComplete();
                            } else if (currentCommand.second == CommandType.ADD_RF_CARD) {
                                addRfCardCommand.onComplete();
                            } else if (currentCommand.second == CommandType.DELETE_OAC) {
                                deleteOacCommand.onFinish();
                            } else if (currentCommand.second == CommandType.DELETE_RF_CARD) {
                                deleteRfCardCommand.onFinish();
                            } else if(currentCommand.second == CommandType.RESTART){
                                if(restartCallback!=null) restartCallback.onComplete();
                            }else {
                                DebugLog.log("Unhandled response : " + response.substring(2));
                            }

                        }
                    } else {
                        DebugLog.log("Command execution error : " + protoResponse.getErrorCode().getValueDescriptor());
                        if (protoResponse.getErrorCode() == Types.error_code.COMMAND_TOKEN_MISMATCH) {
                            DebugLog.log("Resending command because GCT error");
                            // markConnected runs first so that queueCommand accepts the resend
                            // instead of answering busy. Once retryCount reaches 5, the listener
                            // gets LOCK_GCT_ERROR_MAX_RETRY_REACHED instead.
                            if (retryCount < 5) {
                                markConnected();
                                queueCommand(currentCredentials, lastSentCommand.first, lastSentCommand.second);
                            } else {
                                dispatchError(lastSentCommand.second, LockError2.LOCK_GCT_ERROR_MAX_RETRY_REACHED);
                            }
                        } else {
                            DebugLog.log("Trying to initialize error object using code received");
                            // Looks up the device code with a 20 000 offset first and falls back
                            // to the raw code. For example, code 7 tries fromCode(20007), then
                            // fromCode(7) if that lookup is undefined.
                            LockError2 errorCode =
                                    LockError2.fromCode(
                                            20_000 + protoResponse.getErrorCode().getNumber());
                            if (errorCode == LockError2.ERROR_CODE_UNDEFINED) {
                                errorCode = LockError2.fromCode(protoResponse.getErrorCode().getNumber());
                            }
                            dispatchError(lastSentCommand.second, errorCode);
                        }

                    }
                } catch (InvalidProtocolBufferException e) {
                    DebugLog.log("Failed to parse data into protobuff. Exiting - " + e.getLocalizedMessage());
                    // Without a real command sent since initialize, nothing is reported and the
                    // state is left as it is. A bad page during DB paging is skipped and paging
                    // continues.
                    if (lastSentCommand != null) {
                        if (currentCommand.second == CommandType.GET_DB_ENTRIES) {
                            DebugLog.log("Skipping and fetching next logs");
                            markConnected();
                            sendDbEntries();
                        } else {
                            dispatchError(lastSentCommand.second, LockError2.ERROR_CODE_PROTO_DECODE_FAIL);
                        }
                    }
                    return;
                }
            } catch (InvalidDataException e) {
                DebugLog.log("InvalidDataFromDeviceError occured");
                // Decoding or decryption rejected the frame. The error goes to the last real
                // command's listener if there is one.
                if (lastSentCommand != null) {
                    dispatchError(lastSentCommand.second, LockError2.ERROR_CODE_SPAC_INVALID_DATA);
                }
                return;
            }
        } else {
            DebugLog.log("Decoding not done, waiting for next command");
        }
    }

    private void startDfu(BluetoothDevice device) {
        DebugLog.log("Starting DFU process ...");
        // The DFU service reports progress to this object's DfuProgressListener methods, and
        // onDfuCompleted and onDfuAborted unregister it.
        DfuServiceListenerHelper.registerProgressListener(context, this);
        DebugLog.log("Registering callbacks for DFU process ...");
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(false);
        // Android 8.0+ needs a notification channel for the DFU service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }

        DebugLog.log("isBootloaderUpdateNeeded : " + bootloaderUpdateNeeded);
        DebugLog.log("isFirmwareUpdateNeeded : " + firmwareUpdateNeeded);

        // When both images are pending, the bootloader goes first. The firmware stage starts
        // later, after advanceDfuStep and another reconnect.
        if (bootloaderUpdateNeeded) {
            DebugLog.log("Doing Bootloader update onto : " + device.getAddress() + " - " + device.getName());
            starter.setZip(bootloaderZipPath);
        } else if (firmwareUpdateNeeded) {
            DebugLog.log("Doing Firmware update onto : " + device.getAddress() + " - " + device.getName());
            starter.setZip(firmwareZipPath);
        }
        // The controller is kept so that onError can abort this run before restarting.
        dfuController = starter.start(context, DFUService.class);

    }

    private void dispatchError(final CommandType command, LockError2 lockError) {
        // Busy and not-discovered errors do not end an exchange that is in flight, so they leave
        // connectionState unchanged. All other errors return the state to CONNECTED.
        if (lockError != LockError2.LOCK_BUSY_PROCESSING && lockError != LockError2.LOCK_DEVICE_NOT_DISCOVERED) {
            markConnected();
        }
        if (command == CommandType.GET_TIME) {
            getTimeCallback.onResult(lockError);
        } else if (command == CommandType.SET_TIME) {
            setTimeCommand.onResult(lockError);
        } else if (command == CommandType.CLEAR_LOGS) {
            clearLogsCommand.onResult(lockError);
        } else if (command == CommandType.ENTRY_UNLOCK) {
            entryUnlockCommand.onResult(lockError);
        } else if (command == CommandType.EXIT_UNLOCK) {
            exitUnlockCommand.onResult(lockError);
        } else if (command == CommandType.GET_LOGS_COUNT) {
            // The count command serves both flows, so fetchingLogs decides whether the count
            // listener or the logs listener gets the error.
            if (!fetchingLogs) {
                getLogsCountCallback.onResult(lockError);
            } else {
                getLogsCallback.onResult(lockError);
            }
        } else if (command == CommandType.GET_LOGS_RANGE) {
            getLogsCallback.onResult(lockError);
        } else if (command == CommandType.SET_CONFIGURATIONS) {
            setConfigurationsCommand.onResult(lockError);
        } else if (command == CommandType.ADD_NEW_KEY) {
            addNewKeyCallback.onResult(lockError);
        } else if (command == CommandType.ADD_RF_CARD) {
            addRfCardCommand.onResult(lockError);
        } else if (command == CommandType.DELETE_OAC) {
            deleteOacCommand.onResult(lockError);
        } else if (command == CommandType.DELETE_RF_CARD) {
            deleteRfCardCommand.onResult(lockError);
        } else if (command == CommandType.GET_DB_ENTRIES_COUNT) {
            dbEntriesCountCallback.onResult(lockError);
        } else if (command == CommandType.GET_DB_ENTRIES) {
            getDbEntriesCallback.onResult(lockError);
        } else if (command == CommandType.DELETE_DB_ENTRIES) {
            deleteDbEntriesCommand.onResult(lockError);
        } else if (command == CommandType.DELETE_DB) {
            deleteDbCommand.onResult(lockError);
        }
        else {
            DebugLog.log("Error received but no valid command was matched to throw error");
        }
    }

    private void queueCommand(app.core.ConnectionInfo credentials, byte[] usedCommand, final CommandType commandType) {
        DebugLog.log("Queueing command : " + Arrays.toString(usedCommand) + " of type : " + commandType.name());
        // Only one exchange at a time: while a reply is awaited, the new command is not queued and
        // its listener gets LOCK_BUSY_PROCESSING.
        if (connectionState == ConnectionState.RESPONSE_WAITING) {
            dispatchError(commandType, LockError2.LOCK_BUSY_PROCESSING);
            return;
        } else if (connectionState == ConnectionState.DISCONNECTED) {
            // The device is found by the credentials' name in the scan map. If it is found,
            // sending waits for onDeviceReady.
            currentCredentials = credentials;
            commandQueue.add(new Pair<>(usedCommand, commandType));
            DeviceInfo dev = lockDevicesByName.get(("NAME_" + credentials.getName()));
            if (dev != null) {
                connectToDevice(dev);
                return;
            } else {
                // Removal finds the entry because Pair equality compares the same array reference
                // and the same enum value.
                commandQueue.remove(new Pair<>(usedCommand, commandType));
                dispatchError(commandType, LockError2.LOCK_DEVICE_NOT_DISCOVERED);
            }
        } else if (connectionState == ConnectionState.CONNECTED) {
            // Adds the command and starts a token request for the queue head, which can be a
            // command queued earlier than this one.
            currentCredentials = credentials;
            commandQueue.add(new Pair<>(usedCommand, commandType));
            sendNextCommand(false);
        }
    }

    private void sendNextCommand(boolean send) {
        // The key is rebuilt from the current credentials on every call, so a key change applies
        // from the next exchange.
        setKey(currentCredentials.getExtra());
        Pair<byte[], CommandType> sendCommand = commandQueue.peek();
        if (sendCommand != null) {
            // Any peeked command blocks new commands until a reply or error calls markConnected.
            // An empty queue leaves the state unchanged.
            connectionState = ConnectionState.RESPONSE_WAITING;
            if (lastSentCommand != null) {
                // Arrays.equals compares contents, so resending the same bytes increments the
                // count and any different command resets it to 0.
                if (Arrays.equals(lastSentCommand.first, sendCommand.first)) {
                    retryCount++;
                } else {
                    retryCount = 0;
                }
            } else {
                retryCount = 0;
            }
            // True only after a token reply, which is when the head is taken off the queue and
            // written for real. False first fetches a fresh token.
            if (send) {
                commandQueue.remove();
                DebugLog.log("Sending actual request : " + commandQueue.size());
                // PROCESSING is set before writing so that the disconnect that follows the DFU
                // command restarts scanning.
                if(sendCommand.second == CommandType.DFU){
                    dfuState = DfuState.PROCESSING;
                }
                sendRawCommand(sendCommand.first, sendCommand.second);
            } else {
                DebugLog.log("Sending command token request, queue size : " + commandQueue.size());
                requestCommandToken();
            }
        }
    }

    private void requestCommandToken() {
        DebugLog.log("Sending gct command");
        // currentCommand marks the reply as a token reply. lastSentCommand is not touched, so
        // errors in this exchange go to the previous real command's listener.
        currentCommand = new Pair<>(ProtoCommands.buildGetTokenCommand(), CommandType.GET_COMMAND_TOKEN);
        writeChunks(ProtoCommands.encryptFrame(ProtoCommands.buildGetTokenCommand(), key));
    }

    // Splits the frame into 18-byte chunks written with increasing delays
    private void writeChunks(byte[] data) {
        DebugLog.log("Complete to send : " + DebugLog.toHex(data));
        // The method returns before posting anything, so no chunk listener message is sent.
        if (writeCharacteristic == null)
            return;

        int numChunks = 0;
        int dataSize = data.length;

        while (dataSize > 0) {
            // For example, a 40-byte frame becomes chunks of 18, 18 and 4 bytes read from offsets
            // 0, 18 and 36.
            int packetSize = (dataSize > 18) ? 18 : dataSize;
            final byte[] chunkData = new byte[packetSize];
            for (int i = 0; i < packetSize; i++) {
                chunkData[i] = data[(numChunks * 18) + i];
            }

            // Chunk n is posted at DELAY_MID + n * DELAY_MIN, so the chunks go out in order with
            // the same gap between them.
            final long runDelay = BleConstants.DELAY_MID + (BleConstants.DELAY_MIN * numChunks);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeChunk(chunkData);
                }
            }, runDelay);

            numChunks++;
            dataSize = dataSize - packetSize;


        }

        // Posted one step after the last chunk; for a 3-chunk frame that is DELAY_MID + 3 *
        // DELAY_MIN.
        if(chunkListener!=null) {
            int sentChunks = numChunks;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chunkListener.onMessage("Sent " + sentChunks + " chunks");
                }
            }, BleConstants.DELAY_MID + (BleConstants.DELAY_MIN * numChunks));
        }

    }

    private void writeChunk(byte[] data) {

        DebugLog.log("Writing " + data.length + " bytes in command");
        DebugLog.log("Written right now : " + DebugLog.toHex(data));
        // Each chunk is a separate write request in BleManager's queue.
        writeCharacteristic(writeCharacteristic, data).enqueue();
    }

    private void sendRawCommand(byte[] rawCommand, CommandType typeofRawCommand) {
        DebugLog.log("Sending raw command : " + typeofRawCommand.name());
        // Both pairs are set before writing so that the reply and any error are matched to this
        // command.
        lastSentCommand = new Pair<>(rawCommand, typeofRawCommand);
        currentCommand = new Pair<>(rawCommand, typeofRawCommand);

        writeChunks(ProtoCommands.encryptFrame(rawCommand, key));
    }

    public void startDfuUpdate(app.core.ConnectionInfo credential, String bootloaderPath, String firmwarePath) {
        // For example, both paths set gives 2 stages, and either path alone gives 1. With neither
        // path the listener gets an error and nothing is queued.
        dfuStepCount = 0;
        firmwareZipPath = firmwarePath;
        bootloaderZipPath = bootloaderPath;
        boolean firmwarefound = firmwarePath != null;
        boolean bootloaderfound = bootloaderPath != null;
        if (firmwarefound || bootloaderfound) {
            firmwareUpdateNeeded = firmwarefound;
            bootloaderUpdateNeeded = bootloaderfound;
            if (bootloaderfound)
                dfuStepCount = 1;
            if (firmwarefound)
                dfuStepCount = dfuStepCount + 1;
            DebugLog.log("Firmware Update : " + firmwareUpdateNeeded + " Bootloader Update : " + bootloaderUpdateNeeded);
            // The command is built with the current token; updateQueuedCommands rewrites it if it
            // is still queued when a token reply arrives.
            queueCommand(credential, ProtoCommands.buildDfuCommand(commandToken), CommandType.DFU);
        } else {
            if (dfuListener != null)
                dfuListener.onError(Settings.protocolVersion, "Matching firmware not found");
            dfuState = DfuState.NOT_STARTED;
        }


    }

    public void restartDevice(app.core.ConnectionInfo credential, final RestartListener callback) {
        restartCallback = callback;
        DebugLog.log("Restarting the device now");
        // A null callback is allowed, because a RESTART success only calls it when it is set.
        queueCommand(credential, ProtoCommands.buildRestartCommand(commandToken), CommandType.RESTART);
    }

    public void clearLogs(app.core.ConnectionInfo credential, final ClearLogsListener clearLogsCommand) {
        this.clearLogsCommand = clearLogsCommand;
        // Sends the command built by buildDeleteDbCommand, queued as CLEAR_LOGS so that the reply
        // reaches clearLogsCommand rather than deleteDbCommand.
        queueCommand(credential, ProtoCommands.buildDeleteDbCommand(commandToken), CommandType.CLEAR_LOGS);
    }

    public void getLogsCount(final app.core.ConnectionInfo credential, final LogsCountListener getLogsCountCallback) {
        this.getLogsCountCallback = getLogsCountCallback;
        DebugLog.log("getLogsCount received");
        // fetchingLogs is cleared so that the count reply goes to getLogsCountCallback and does
        // not start a range fetch.
        fetchingLogs = false;
        logCount = 0;
        queueCommand(credential, ProtoCommands.buildGetDbCountCommand(commandToken), CommandType.GET_LOGS_COUNT);
    }

    public void getLogs(final app.core.ConnectionInfo credential, final LogsListener getLogsCommand) {
        this.getLogsCallback = getLogsCommand;
        DebugLog.log("getLogs received");
        // Starts the two-phase flow: the count reply decides how many ranges fetchLogsRange asks
        // for, and logRanges is emptied for this run.
        fetchingLogs = true;
        logIndex = 0;
        logCount = 0;
        logRanges = new ArrayList<>();
        queueCommand(credential, ProtoCommands.buildGetDbCountCommand(commandToken), CommandType.GET_LOGS_COUNT);
    }

    private void fetchLogsRange() {

        // The end index is inclusive and capped at the last log. For example, logIndex 5 with a
        // batch of 5 and 7 logs gives 5 to 6 instead of 5 to 9.
        int endIndex = logIndex + logBatchSize - 1;

        if (endIndex > logCount - 1) {
            endIndex = logCount - 1;
        }
        DebugLog.log("Fetching logs from " + logIndex + " to " + endIndex);
        queueCommand(currentCredentials, ProtoCommands.buildGetLogEntriesCommand(commandToken, logIndex, endIndex), CommandType.GET_LOGS_RANGE);
    }

    private void fetchNextLogBatch() {
        // With 7 logs and fastFetch, the start index goes 0, 5, 10, and at 10 the joined ranges
        // are delivered. Without fastFetch it goes 0, 1, 2 and so on, and each request still spans
        // up to five entries.
        if (fastFetch) {
            logIndex = logIndex + logBatchSize;
        } else {
            logIndex = logIndex + 1;
        }
        if (logIndex >= logCount) {
            // The exchange is ended before delivery so that the listener can queue another
            // command.
            markConnected();
            getLogsCallback.onLogs(joinLogs(logRanges));
        } else {
            fetchLogsRange();
        }
    }

    private String joinLogs(ArrayList<String> ranges) {
        // Returns the ranges joined with '|', or an empty string when the list is empty.
        String result = "";
        for (int i = 0; i < ranges.size(); i++) {
            result = TextUtils.join("|", ranges);
        }
        return result;
    }

    public void cleanup() {
        DebugLog.log("Cleaning up SPACInternal");
        // Disconnect and scan stop run before initialize, because stopScan needs the scanner
        // object that initialize replaces.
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
        initialize(context);
    }

    public void disconnectLock() {
        DebugLog.log("Disconnecting from device");
        // The disconnect is enqueued; the observer's onDeviceDisconnected later sets
        // connectionState to DISCONNECTED.
        disconnect().enqueue();
    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        DebugLog.log("DFU : onDeviceConnecting");
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        DebugLog.log("DFU : onDeviceConnected");
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        DebugLog.log("DFU : onDfuProcessStarting");
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        DebugLog.log("DFU : onDfuProcessStarted");
        // The DFU service reporting that the process started is passed to the listener as
        // onFinish.
        if (dfuListener != null)
            dfuListener.onFinish();
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        DebugLog.log("DFU : onEnablingDfuMode");
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        DebugLog.log("DFU : onProgressChanged : " + percent);
        if (dfuListener != null) {
            // With two stages, percentages are reported as stage 1 of 2 while the bootloader flag
            // is set, and as stage 2 of 2 after advanceDfuStep clears it. A single-stage update
            // reports 1 of 1.
            if (dfuStepCount == 2) {
                if (bootloaderUpdateNeeded)
                    dfuListener.onProgress(1, 2, percent);
                else
                    dfuListener.onProgress(2, 2, percent);
            } else if (dfuStepCount == 1) {
                dfuListener.onProgress(1, 1, percent);
            }
        }
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        DebugLog.log("DFU : onFirmwareValidating");
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        DebugLog.log("DFU : onDeviceDisconnecting");
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        DebugLog.log("DFU : onDeviceDisconnected");
        // Each disconnect reported by the DFU service moves to the next pending stage.
        advanceDfuStep();

    }

    private void advanceDfuStep() {
        // Clears one flag per call, bootloader first. With both flags set, the first call leaves
        // firmware pending and keeps PROCESSING, and the second call sets FINISHED.
        if (bootloaderUpdateNeeded) {
            bootloaderUpdateNeeded = false;
        } else if (firmwareUpdateNeeded) {
            firmwareUpdateNeeded = false;
        }
        if (firmwareUpdateNeeded) {
            DebugLog.log("Proceeding to step 2");
            dfuState = DfuState.PROCESSING;
            DebugLog.log("Scanning must have started again on disconnect, to enter DFU mode again");
        } else {
            DebugLog.log("DFU Finished");
            // FINISHED makes the next ready connection reset dfuState and call onStart2.
            dfuState = DfuState.FINISHED;
        }
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        DebugLog.log("DFU : onDfuCompleted");
        // Unregistered so that progress callbacks stop once the DFU service reports completion.
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        DebugLog.log("DFU : onDfuAborted");
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
        // Resetting to NOT_STARTED returns later ready connections and scan results to normal
        // command handling.
        dfuState = DfuState.NOT_STARTED;
        if (dfuListener != null)
            dfuListener.onError(Settings.sequence, "onDfuAborted occured");
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, final String message) {
        DebugLog.log("DFU : onError : " + error + " - " + errorType + " - " + message);

        // Only this one error and type pair is handled. It aborts the current run and, after 5000
        // ms, starts DFU again on the last ready device, using whichever stage flag is still set.
        if ((error == 1029) && (errorType == 3)) {
            if (dfuState != DfuState.FINISHED) {
                DebugLog.log("Bootloader update already done. Now going to try firmware");
                dfuController.abort();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDfu(dfuDevice);
                    }
                }, 5000);
            }
        }

    }


    void fetchDbEntries() {

        int endIndex = dbEntryIndex + 3;
        if (endIndex > dbEntryTotal) {
            endIndex = dbEntryTotal;
        }
        DebugLog.log("Fetching DB Entries : " + dbEntryIndex + " to " + endIndex);
        queueCommand(currentCredentials, ProtoCommands.buildGetDbEntriesCommand(commandToken, dbEntryType, dbEntryIndex, endIndex), CommandType.GET_DB_ENTRIES);
        // The index is advanced when the request is queued, not when the reply arrives, so a page
        // skipped after a parse failure is not requested again.
        dbEntryIndex = endIndex + 1;
    }

    @SneakyThrows
    private void sendDbEntries() {

        if (dbEntryIndex > dbEntryTotal) {

            String dbEntriesJson = "[";
            // Output keeps fields that hold default values, uses the proto field names and has no
            // extra whitespace.
            JsonFormat.Printer printer = JsonFormat.printer().includingDefaultValueFields().preservingProtoFieldNames().omittingInsignificantWhitespace();
            if (dbEntryType == MessageType.LOG) {
                for (int i = 0; i < logEntries.size(); i++) {
                    dbEntriesJson = dbEntriesJson + printer.print(logEntries.get(i)) + ",";
                }
            } else if (dbEntryType == MessageType.OAC) {
                for (int i = 0; i < oacEntries.size(); i++) {
                    dbEntriesJson = dbEntriesJson + printer.print(oacEntries.get(i)) + ",";
                }
            } else if (dbEntryType == MessageType.RF) {
                for (int i = 0; i < rfidEntries.size(); i++) {
                    dbEntriesJson = dbEntriesJson + printer.print(rfidEntries.get(i)) + ",";
                }
            }
            // Removes the comma after the last entry; no entries gives "[]".
            if (dbEntriesJson.endsWith(",")) {
                dbEntriesJson = dbEntriesJson.substring(0, dbEntriesJson.length() - 1);
            }
            dbEntriesJson = dbEntriesJson + "]";
            getDbEntriesCallback.onEntries(dbEntriesJson);
        } else {
            fetchDbEntries();
        }
    }
}
