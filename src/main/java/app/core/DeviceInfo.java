/*
 * Builds a parcelable record of one scanned lock from a scanner ScanResult: its Bluetooth device,
 * name and signal strength, plus a lock type and hardware, firmware and bootloader versions parsed
 * from the manufacturer-specific data. Parsing is best-effort. An entry with an unknown prefix
 * changes nothing, and an entry that fails to parse keeps whatever was set before the failure, so
 * the defaults are an empty type and zero versions. Identity rests on the device address alone, so
 * two results from the same device are equal even when name or rssi differ.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceInfo implements Parcelable {

    /**
     * Never reassigned; its address is the key for equals and hashCode.
     */
    private final BluetoothDevice device;
    private int rssi;
    private String name;
    private String lockType;

    private int hardwareVersion;
    private int firmwareVersion;
    private int bootloaderVersion;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    private DeviceInfo(Parcel parcel) {
        device = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        name = parcel.readString();
        rssi = parcel.readInt();
        lockType = parcel.readString();
        hardwareVersion = parcel.readInt();
        firmwareVersion = parcel.readInt();
        bootloaderVersion = parcel.readInt();
    }

    public DeviceInfo(ScanResult scanResult) {
        device = scanResult.getDevice();
        // A null scan record throws here, and the name falls back to LOCKDEFAULT.
        try {
            name = scanResult.getScanRecord().getDeviceName();
        } catch (NullPointerException e) {
            name = "LOCKDEFAULT";
        }
        rssi = scanResult.getRssi();
        lockType = "";
        hardwareVersion = 0;
        firmwareVersion = 0;
        bootloaderVersion = 0;

        // The record is checked again because the name lookup above swallowed the null case
        // instead of stopping.
        SparseArray<byte[]> manDataSparse = scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getManufacturerSpecificData();

        if (manDataSparse != null) {
            // the manufacturer data names the lock type and carries its version numbers
            for (int i=0; i < manDataSparse.size(); i++) {
                // Entries are read in turn, so a later matching entry overwrites the type and
                // versions set by an earlier one.
                int key = manDataSparse.keyAt(i);
                byte[] manData = manDataSparse.get(key);

                try {
                    String dataString = new String(manData, "UTF-8");
                    Log.d("SCANLOG", scanResult.getDevice().getName() + " - data - " + Arrays.toString(manData) + " dataString : " + dataString);
                    // Example: "BSRLWK_V3_V12" gives firstIndex 7 and secondIndex 9, so hardware
                    // parses "3", firmware parses "12" and bootloader stays 0. If no V follows
                    // index 6, the substring starts at 0 and fails to parse.
                    if (dataString.startsWith("BSRLWK")) {
                        lockType = "BSRLWK";
                        int firstIndex = dataString.indexOf("V", 6);
                        int secondIndex = dataString.lastIndexOf( "_V");
                        hardwareVersion = Integer.parseInt(dataString.substring(firstIndex + 1, secondIndex));
                        //split the string and set the firmwareVersion variable
                        firmwareVersion = Integer.parseInt(dataString.substring(secondIndex + 2));
                    } else if (dataString.startsWith("SPAC")) {
                        lockType = "SPAC";
                        // Example: "SPAC_V2_V5_V1" splits into SPAC, 2, 5 and 1, giving hardware
                        // 2, firmware 5 and bootloader 1.
                        String[] dataArr = dataString.split("_V");
                        hardwareVersion = Integer.parseInt(dataArr[1]);
                        firmwareVersion = Integer.parseInt(dataArr[2]);
                        bootloaderVersion = Integer.parseInt(dataArr[3]);
                    }
                    // On a NumberFormatException or a missing version part, this log is skipped and
                    // fields parsed before the failure stay set.
                    Log.d("SCANLOG","lockType : " + lockType + " hardwareVersion : " + hardwareVersion + " firmwareVersion : " + firmwareVersion + " bootloaderVersion : " + bootloaderVersion);
                    Log.d("SCANLOG", "DFI : "+dataString);

                } catch (UnsupportedEncodingException | NumberFormatException | IndexOutOfBoundsException e) {
                }
            }
        } else {
            Log.d("SCANLOG", "scanResult : " + scanResult.getDevice().getName() + " no additional data present");
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getBootloaderVersion() {
        return bootloaderVersion;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Any object that isn't a DeviceInfo, null included, falls through to Object.equals, which
     * returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof  DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo)obj;
            return device.getAddress().equals(deviceInfo.device.getAddress());
        }
        return super.equals(obj);
    }

    /**
     * Hashes the same address that equals compares, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }


    public String getLockType() {
        return lockType;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Changing rssi or name never changes equality, which depends only on the address.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeString(lockType);
        dest.writeInt(hardwareVersion);
        dest.writeInt(firmwareVersion);
        dest.writeInt(bootloaderVersion);
    }

    /**
     * Lets Android rebuild a DeviceInfo from a Parcel through the private constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };


}
