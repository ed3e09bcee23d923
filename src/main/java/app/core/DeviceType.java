/*
 * Lists the device kinds a ConnectionInfo can carry; UNKNOWN is the reset default.
 */
package app.core;

public enum DeviceType {
    PLATFORM,
    NORMAL,
    SPAC,
    UNKNOWN
}
