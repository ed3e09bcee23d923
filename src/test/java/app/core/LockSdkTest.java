/*
 * Drives the app.core LockManager facade end to end under Robolectric, against stub peripherals of
 * the text protocol (TextLockStub) and the protobuf protocol (SpacLockStub). Before and after each
 * test, resetSingletons nulls the static instance fields by reflection, so no backend or
 * scanned-lock map carries over between tests. A test first has a stub advertise through found so
 * the SDK knows the lock. It then makes a call with an Outcome, pumps the main looper through
 * runUntil until a callback lands, and checks the stub's recorded keys, logs, lock state or
 * received commands.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import app.lock.SpacInternal;
import locks.LockPeripheral;
import locks.SpacLockStub;
import locks.TextLockStub;
import no.nordicsemi.android.dfu.DfuBaseService;
import services.singularity.singularitysmartlocksdk.internal.proto.Types;
import services.singularity.singularitysmartlocksdk.sdk.dfu.DFUService;

@RunWith(RobolectricTestRunner.class)
public class LockSdkTest {

    /** Records what one facade call hands back. */
    static class Outcome implements FlagCallback, StateCallback, ModeCallback, CombinedCallback, CallbackSet,
            ExtendedCallback, WarningCallback, AlertCallback, LevelCallback, DeviceInfoCallback, OperationCallback {
        /**
         * started is set by onStart2 but never checked.
         */
        boolean finished, started;
        /**
         * Stays null until onResult is called, which is how the busy and not-discovered tests
         * detect an error reported synchronously.
         */
        LockError2 error;
        String text;
        Integer level;
        /**
         * Collects scan rows and DFU progress and error strings, in the order they arrive.
         */
        final List<String> events = new ArrayList<>();

        public void onFinish() { finished = true; }
        public void onResult(LockError2 lockError2) { error = lockError2; }
        public void onWarning(String str) { text = str; }
        public void onAlert(String str) { text = str; }
        public void onLevel(int i) { level = i; }
        public void onDeviceInfo(String name, String address, int rssi, String type, int hw, int fw, int bl) {
            events.add(name + "|" + address + "|" + rssi + "|" + type + "|" + hw + "|" + fw + "|" + bl);
        }
        public void onStart2() { started = true; }
        /**
         * Progress is recorded as state/total:current, so a progress of 42 on a single image reads
         * "1/1:42".
         */
        public void onProgress(int state, int totalImages, int currentImage) { events.add(state + "/" + totalImages + ":" + currentImage); }
        public void onError(int error, String message) { events.add("error " + message); }

        /**
         * started and events do not count here, so the DFU tests wait for the started service
         * instead.
         */
        boolean done() {
            return finished || error != null || text != null || level != null;
        }
    }

    LockManager sdk;
    /**
     * One listener is used for every found call in a test, so its events pile up in advertising
     * order.
     */
    Outcome scan = new Outcome();

    /**
     * Nulls the static singletons of the facade, its backend field, CompositeLockManager and both
     * backends. The next getInstance then builds fresh objects with empty state.
     */
    static void resetSingletons() throws Exception {
        for (Field field : new Field[]{LockManager.class.getDeclaredField("instance"), LockManager.class.getDeclaredField("backend"),
                CompositeLockManager.class.getDeclaredField("instance"), app.lock.LockManager.class.getDeclaredField("instance"),
                SpacInternal.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void openSdk() throws Exception {
        // Resetting before the test as well means a run cut short earlier cannot leave a live
        // instance behind.
        resetSingletons();
        sdk = LockManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeSdk() throws Exception {
        sdk.close();
        // Runs whatever close posted to the main looper before the singletons are dropped.
        shadowOf(Looper.getMainLooper()).idle();
        resetSingletons();
    }

    /**
     * Checks the condition before each step, so a condition that already holds returns without
     * advancing time. 1200 steps of 50 ms give 60 seconds of shadow time before the test fails.
     */
    static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out");
    }

    <L extends LockPeripheral> L found(L lock) {
        // Registers the shared scan listener and advertises at rssi -60. idle() delivers the
        // posted scan result without moving the clock.
        sdk.setListener(scan);
        lock.advertise(-60);
        shadowOf(Looper.getMainLooper()).idle();
        return lock;
    }

    static Outcome await(Outcome outcome) {
        runUntil(outcome::done);
        return outcome;
    }

    Outcome battery(TextLockStub lock) {
        // Returned without awaiting, so a caller can read an error reported synchronously, as the
        // busy test does. Once awaited, the stub reports level 87.
        Outcome battery = new Outcome();
        sdk.writeValue(text(lock, null), battery);
        return battery;
    }

    static ConnectionInfo text(TextLockStub lock, String code) {
        // The key here must equal the one given to the stub's constructor. A null code is used for
        // calls that need no user code.
        return new ConnectionInfo(DeviceType.NORMAL, lock.name(), "", "office-lock-key", code);
    }

    static ConnectionInfo spac(SpacLockStub lock) {
        // SPAC connections carry neither key nor code.
        return new ConnectionInfo(DeviceType.SPAC, lock.name(), "", null, null);
    }

    TextLockStub textLock(int firmware) {
        // The firmware argument decides which command variants the SDK uses, with 9 and 12 falling
        // on either side of the version 10 limit the tests check.
        TextLockStub lock = found(new TextLockStub("C0:11:22:33:44:01", "SNGLTY_OFFICE", 3, firmware, "office-lock-key"));
        lock.keys.add("123456");
        return lock;
    }

    @Test
    public void scanReportsParsedLocks() {
        sdk.setListener(scan);
        new TextLockStub("C0:11:22:33:44:01", "SNGLTY_OFFICE", 3, 12, null).advertise(-60);
        new SpacLockStub("C0:11:22:33:55:01", "SPAC_LOCK_000001", 2, 7, 1).advertise(-60);
        // The manufacturer data is overridden, and it decides the parsed versions. "BSRLWK_V12"
        // yields hardware and firmware 0|0, and "SPAC_V1_V2" yields 1|2|0 instead of the
        // constructor's 2|7|1.
        new TextLockStub("C0:11:22:33:44:03", "SNGLTY_SHORT", 3, 12, null) {{ manufacturerData = "BSRLWK_V12"; }}.advertise(-60);
        new SpacLockStub("C0:11:22:33:55:03", "SPAC_LOCK_000003", 2, 7, 1) {{ manufacturerData = "SPAC_V1_V2"; }}.advertise(-60);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SNGLTY_OFFICE|C0:11:22:33:44:01|-60|BSRLWK|3|12|0",
                "SPAC_LOCK_000001|C0:11:22:33:55:01|-60|SPAC|2|7|1", "SNGLTY_SHORT|C0:11:22:33:44:03|-60|BSRLWK|0|0|0",
                "SPAC_LOCK_000003|C0:11:22:33:55:03|-60|SPAC|1|2|0"), scan.events);
    }

    @Test
    public void unlockThenLockAreLoggedAtTheTimeSet() {
        TextLockStub lock = textLock(12);
        Outcome time = new Outcome();
        // The time is set first so the later log entry carries it: 1_800_000_000 shows up as the
        // leading 18000000.
        sdk.setTimeout(text(lock, null), 1_800_000_000L, time);
        assertTrue(await(time).finished);

        Outcome unlock = new Outcome();
        sdk.bondDevice(text(lock, "123456"), 1, unlock);
        assertTrue(await(unlock).finished);
        assertFalse(lock.locked);
        Outcome relock = new Outcome();
        // requestMtu with 1 re-locks the stub, as the locked check below confirms.
        sdk.requestMtu(text(lock, "123456"), 1, relock);
        assertTrue(await(relock).finished);
        assertTrue(lock.locked);
        assertTrue(lock.logs.get(0).startsWith("18000000"));
        // The entry ends with the code the calls used, here 123456.
        assertTrue(lock.logs.get(0).endsWith(",LO,123456"));
    }

    @Test
    public void addedKeyThenUnlocks() {
        TextLockStub lock = textLock(12);
        await(battery(lock));
        Outcome add = new Outcome();
        // Arguments: key 777888, type 1, valid from 1_700_000_000 to 1_900_000_000, not expired.
        // The unlock that follows proves the new key was stored.
        sdk.sendPacket(text(lock, null), "777888", 1, 1_700_000_000L, 1_900_000_000L, false, add);
        assertTrue(await(add).finished);
        Outcome unlock = new Outcome();
        sdk.bondDevice(text(lock, "777888"), 1, unlock);
        assertTrue(await(unlock).finished);
    }

    @Test
    public void keyIsRefusedBelowFirmware10() {
        TextLockStub lock = textLock(9);
        Outcome unlock = new Outcome();
        sdk.bondDevice(text(lock, "123456"), 1, unlock);
        await(unlock);
        Outcome add = new Outcome();
        // The error is checked without pumping the looper, so below firmware 10 the refusal is
        // reported before anything is sent, and the stub never gets the key.
        sdk.sendPacket(text(lock, null), "777888", 1, 1L, 2L, false, add);
        assertEquals(LockError2.LOCK_FW_VERSION_NOT_SUITABLE, add.error);
        assertFalse(lock.keys.contains("777888"));
    }

    @Test
    public void versionAndBattery() {
        TextLockStub lock = textLock(12);
        Outcome version = new Outcome();
        sdk.startNotify(text(lock, null), version);
        // The version string combines the stub's hardware 3 and firmware 12.
        assertEquals("BSRLWK_V3_V12", await(version).text);
        assertEquals(Integer.valueOf(87), await(battery(lock)).level);
    }

    void readsLogs(int firmware, String command) {
        TextLockStub lock = textLock(firmware);
        // Seven entries, 1700000000 through 1700000060, step 10. The reply must list them in
        // stored order, joined by "|".
        for (int i = 0; i < 7; i++) {
            lock.logs.add("17000000" + i + "0,LO,123456");
        }
        Outcome logs = new Outcome();
        sdk.readValue(text(lock, null), logs);
        assertEquals(String.join("|", lock.logs), await(logs).text);
        // The command variant depends on firmware: "GL,6" at 9 and "GLR,5,6" at 12.
        assertTrue(lock.received.contains(command));

        Outcome clear = new Outcome();
        // startScan with a connection and a CallbackSet-style Outcome clears the stub's logs.
        sdk.startScan(text(lock, null), clear);
        assertTrue(await(clear).finished);
        assertTrue(lock.logs.isEmpty());
    }

    @Test
    public void logsAreReadOneByOneBelowFirmware10AndCleared() {
        readsLogs(9, "GL,6");
    }

    @Test
    public void logsAreReadInBlocksFromFirmware10AndCleared() {
        readsLogs(12, "GLR,5,6");
    }

    @Test
    public void firmwareUpdateStartsDfuServiceForTheLockInDfuMode() {
        TextLockStub lock = textLock(12);
        Outcome dfu = new Outcome();
        sdk.connect(text(lock, null), null, "/data/firmware.zip", dfu, new Outcome());
        // The test waits for the service start rather than a callback, because Outcome.done
        // ignores started and events.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFUService.class.getName(), started.getComponent().getClassName());
        // The DFU service gets an address one past the scanned lock's ...:01, which is the address
        // this test expects the lock to have in DFU mode.
        assertEquals("C0:11:22:33:44:02", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/data/firmware.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Progress 42 is recorded as "1/1:42". PROGRESS_ABORTED yields the abort error text and
        // also finishes the Outcome.
        for (int progress : new int[]{0, 42, DfuBaseService.PROGRESS_ABORTED}) {
            broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DATA, progress)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:11:22:33:44:02"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(dfu.finished);
        assertTrue(dfu.events.contains("1/1:42"));
        assertTrue(dfu.events.contains("error onDfuAborted occured"));
    }

    @Test
    public void disconnectDropsTheLinkAndCloseStopsScanning() {
        TextLockStub lock = textLock(12);
        await(battery(lock));
        // reset drops the link, and the loop waits until the stub's GATT server sees the
        // disconnect. close then has to leave no scan callbacks registered.
        sdk.reset();
        runUntil(() -> !shadowOf(lockGatt(lock)).isConnected());
        sdk.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Reads the stub's private gatt field. Reflection failures become an AssertionError so the
     * test fails outright.
     */
    static android.bluetooth.BluetoothGatt lockGatt(LockPeripheral lock) {
        try {
            Field field = LockPeripheral.class.getDeclaredField("gatt");
            field.setAccessible(true);
            return (android.bluetooth.BluetoothGatt) field.get(lock);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void spacLockTakesTimeKeysLogsClearAndRestart() {
        SpacLockStub lock = found(new SpacLockStub("C0:11:22:33:55:01", "SPAC_LOCK_000001", 2, 12, 1));
        Outcome time = new Outcome();
        sdk.setTimeout(spac(lock), 1_800_000_000L, time);
        assertTrue(await(time).finished);
        // Checked with >= because the stub's clock may have advanced by the time it is read.
        assertTrue(lock.clock() >= 1_800_000_000L);

        Outcome add = new Outcome();
        sdk.sendPacket(spac(lock), "555666", 1, 1_700_000_000L, 1_900_000_000L, false, add);
        assertTrue(await(add).finished);
        // The key text 555666 is stored by the stub as a number.
        assertTrue(lock.keys.contains(555666L));

        lock.logs.add(Types.dblogentry.getDefaultInstance());
        lock.logs.add(Types.dblogentry.getDefaultInstance());
        SpacInternal backend = SpacInternal.getInstance(RuntimeEnvironment.getApplication(), null);
        // One-element arrays give the anonymous listeners something they can write into, since
        // locals must be effectively final.
        Integer[] count = new Integer[1];
        backend.getLogsCount(spac(lock), new app.listeners.LogsCountListener() {
            public void onStatus(int i) { count[0] = i; }
            public void onResult(LockError2 lockError2) { }
        });
        runUntil(() -> count[0] != null);
        // The two default entries added above give a count of 2.
        assertEquals(Integer.valueOf(2), count[0]);

        Outcome logs = new Outcome();
        sdk.readValue(spac(lock), logs);
        await(logs);
        // Reading SPAC logs has to send both the GDC and GDE commands.
        assertTrue(lock.received.containsAll(Arrays.asList("GDC", "GDE")));

        Outcome clear = new Outcome();
        sdk.startScan(spac(lock), clear);
        assertTrue(await(clear).finished);
        assertTrue(lock.logs.isEmpty());

        boolean[] restarted = new boolean[1];
        backend.restartDevice(spac(lock), new app.listeners.RestartListener() {
            public void onComplete() { restarted[0] = true; }
            public void onResult(LockError2 lockError2) { }
        });
        runUntil(() -> restarted[0]);
        assertTrue(lock.received.contains("RESTART"));
    }

    @Test
    public void spacFirmwareUpdateStartsDfuServiceForTheLockInDfuMode() {
        SpacLockStub lock = found(new SpacLockStub("C0:11:22:33:55:01", "SPAC_LOCK_000001", 2, 12, 1));
        sdk.connect(spac(lock), null, "/data/spac.zip", new Outcome(), new Outcome());
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // As with the text lock, the DFU address is the scanned ...:01 with its last byte changed
        // to ...:02.
        assertEquals("C0:11:22:33:55:02", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/data/spac.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void commandWhileAwaitingReplyIsRejectedAsBusy() {
        TextLockStub lock = textLock(12);
        Outcome first = new Outcome();
        sdk.bondDevice(text(lock, "123456"), 1, first);
        await(first);
        Outcome version = new Outcome();
        sdk.startNotify(text(lock, null), version);
        // The version request is still in progress, so both battery calls fail at once with
        // LOCK_BUSY_PROCESSING, and the pending request still completes.
        assertEquals(LockError2.LOCK_BUSY_PROCESSING, battery(lock).error);
        assertEquals(LockError2.LOCK_BUSY_PROCESSING, battery(lock).error);
        assertEquals("BSRLWK_V3_V12", await(version).text);

        SpacLockStub spacLock = found(new SpacLockStub("C0:11:22:33:55:01", "SPAC_LOCK_000001", 2, 12, 1));
        Outcome time = new Outcome();
        sdk.setTimeout(spac(spacLock), 1_800_000_000L, time);
        await(time);
        time = new Outcome();
        // The second setTime is left pending, so both clears during the wait are rejected as busy.
        sdk.setTimeout(spac(spacLock), 1_800_000_000L, time);
        for (int i = 0; i < 2; i++) {
            Outcome clear = new Outcome();
            sdk.startScan(spac(spacLock), clear);
            assertEquals(LockError2.LOCK_BUSY_PROCESSING, clear.error);
        }
        assertTrue(await(time).finished);
    }

    @Test
    public void unseenLockIsNotDiscovered() {
        TextLockStub lock = new TextLockStub("C0:11:22:33:44:01", "SNGLTY_OFFICE", 3, 12, "office-lock-key");
        Outcome battery = battery(lock);
        // The stub has not advertised yet, so the call fails before any connection is made.
        assertEquals(LockError2.LOCK_DEVICE_NOT_DISCOVERED, battery.error);
        found(lock);
        Outcome version = new Outcome();
        sdk.startNotify(text(lock, null), version);
        assertEquals("BSRLWK_V3_V12", await(version).text);
        // No GBP command reached the stub from the call that was rejected.
        assertFalse(lock.received.contains("GBP"));

        SpacLockStub spacLock = new SpacLockStub("C0:11:22:33:55:01", "SPAC_LOCK_000001", 2, 12, 1);
        // Before discovery, restartDevice with a null listener returns without sending RESTART to
        // the stub.
        SpacInternal.getInstance(RuntimeEnvironment.getApplication(), null).restartDevice(spac(spacLock), null);
        found(spacLock);
        Outcome time = new Outcome();
        sdk.setTimeout(spac(spacLock), 1_800_000_000L, time);
        assertTrue(await(time).finished);
        assertFalse(spacLock.received.contains("RESTART"));
    }

    @Test
    public void tokenMismatchIsRetriedThenGivenUp() {
        TextLockStub lock = textLock(12);
        lock.tokenMismatches = 1;
        // One mismatch is retried and the battery level still comes back.
        assertEquals(Integer.valueOf(87), await(battery(lock)).level);

        lock.tokenMismatches = 100;
        Outcome always = await(battery(lock));
        // A mismatch on every attempt ends in LOCK_GCT_ERROR_MAX_RETRY_REACHED, and no level is
        // delivered.
        assertEquals(LockError2.LOCK_GCT_ERROR_MAX_RETRY_REACHED, always.error);
        assertNull(always.level);
    }

    @Test
    public void lockErrorsMapThroughLockError2() {
        TextLockStub lock = textLock(12);
        Outcome wrongKey = new Outcome();
        sdk.bondDevice(text(lock, "000000"), 1, wrongKey);
        // A wrong code ends as ERROR_CODE_UNDEFINED, the value LockError2.fromCode gives any code
        // it does not list.
        assertEquals(LockError2.ERROR_CODE_UNDEFINED, await(wrongKey).error);

        SpacLockStub spacLock = found(new SpacLockStub("C0:11:22:33:55:01", "SPAC_LOCK_000001", 2, 12, 1));
        spacLock.failNextWith = Types.error_code.INVALID_DATA;
        Outcome time = new Outcome();
        sdk.setTimeout(spac(spacLock), 1_800_000_000L, time);
        // Protobuf errors map to 20000 plus their number, so INVALID_DATA arrives as
        // ERROR_CODE_SPAC_INVALID_DATA, 20002.
        assertEquals(LockError2.ERROR_CODE_SPAC_INVALID_DATA, await(time).error);

        spacLock.garbleNextReply = true;
        Outcome garbled = new Outcome();
        sdk.setTimeout(spac(spacLock), 1_800_000_000L, garbled);
        // A reply that cannot be decoded surfaces as ERROR_CODE_PROTO_DECODE_FAIL instead of a
        // result.
        assertEquals(LockError2.ERROR_CODE_PROTO_DECODE_FAIL, await(garbled).error);
    }

    @Test
    public void failedEncryptedVersionIsAskedAgainUnencrypted() {
        TextLockStub lock = textLock(12);
        lock.encryptedGdrFails = true;
        Outcome version = new Outcome();
        sdk.startNotify(text(lock, null), version);
        assertEquals("BSRLWK_V3_V12", await(version).text);
        // The stub records the repeated request as "GDR (unencrypted)", and the version still
        // arrives.
        assertTrue(lock.received.contains("GDR (unencrypted)"));
    }
}
