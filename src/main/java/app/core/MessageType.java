/*
 * Enumerates three message kinds, LOG, OAC and RF, with no data attached.
 */
package app.core;

public enum MessageType {
    LOG,
    OAC,
    RF
}
