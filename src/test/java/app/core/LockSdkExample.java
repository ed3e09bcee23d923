/*
 * Each step creates a Printer, hands it to one facade call, and blocks in await until a callback
 * fires. The steps therefore run strictly one after another against a single scanned lock.
 */
package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.core.callbacks.AlertCallback;
import app.core.callbacks.DeviceInfoCallback;
import app.core.callbacks.FlagCallback;
import app.core.callbacks.ModeCallback;
import app.core.callbacks.WarningCallback;
import locks.TextLockStub;

/**
 * The lock SDK's short example (README): against a text stand-in lock it scans, unlocks, sets the
 * time, reads the version and the logs, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSdkExample {

    /**
     * One class serves every step because it implements each callback type the steps use. The job
     * string labels the printed line.
     */
    static class Printer implements DeviceInfoCallback, FlagCallback, ModeCallback, WarningCallback, AlertCallback {
        final String job;
        boolean done;

        Printer(String job) {
            this.job = job;
        }

        void print(String result) {
            System.out.println(job + ": " + result);
            // Every callback sets done, error results included, so await also returns when a step
            // fails.
            done = true;
        }

        public void onDeviceInfo(String name, String address, int rssi, String type, int hw, int fw, int bl) {
            print(name + " at " + address + ", rssi " + rssi + ", " + type + " hardware " + hw + " firmware " + fw);
        }
        public void onFinish() { print("done"); }
        public void onResult(LockError2 error) { print("error " + error); }
        public void onWarning(String version) { print(version); }
        public void onAlert(String logs) { print(logs); }

        void await() {
            while (!done) {
                // Advancing the shadow clock lets posted and delayed main-looper tasks run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }

    @Test
    public void run() {
        TextLockStub lock = new TextLockStub("C0:11:22:33:44:01", "SNGLTY_OFFICE", 3, 12, "office-lock-key");
        // The unlock below uses this code, so the stub has to hold it.
        lock.keys.add("123456");
        LockManager sdk = LockManager.getInstance(RuntimeEnvironment.getApplication());
        // The fourth argument matches the key given to the stub, and 123456 is the code the unlock
        // sends.
        ConnectionInfo office = new ConnectionInfo(DeviceType.NORMAL, "SNGLTY_OFFICE", "", "office-lock-key", "123456");

        Printer scan = new Printer("scan");
        sdk.setListener(scan);
        // The lock has to be scanned before any command is sent. Without it, a call fails with
        // LOCK_DEVICE_NOT_DISCOVERED, as LockSdkTest shows.
        lock.advertise(-60);
        scan.await();

        Printer unlock = new Printer("unlock");
        sdk.bondDevice(office, 1, unlock);
        unlock.await();
        Printer time = new Printer("set time");
        // 1_800_000_000 becomes the lock's clock, so the log entries written after it begin with
        // 18000000.
        sdk.setTimeout(office, 1_800_000_000L, time);
        time.await();
        Printer version = new Printer("version");
        sdk.startNotify(office, version);
        version.await();
        Printer logs = new Printer("logs");
        sdk.readValue(office, logs);
        logs.await();
        sdk.close();
    }
}
