/*
 * Holds the lock details passed to most LockManager calls: device type, name, version, key and
 * code, read through getters only. reset, visible within the package, restores type UNKNOWN, an
 * empty name and version, and a null key, code and extra.
 */
package app.core;

public class ConnectionInfo {
    private String code;
    private String extra;
    private String key;
    private String name;
    private DeviceType type;
    private String version;

    public ConnectionInfo(DeviceType deviceType, String name, String version, String key, String code) {
        // reset runs first so that extra, which the constructor doesn't take, starts out null.
        reset();
        this.type = deviceType;
        this.name = name;
        this.version = version;
        this.key = key;
        this.code = code;
    }

    void reset(){
        type = DeviceType.UNKNOWN;
        name = "";
        version = "";
        key = null;
        code = null;
        extra = null;
    }

    public String getExtra() {
        return extra;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public DeviceType getType() {
        return type;
    }

}
