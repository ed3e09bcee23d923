/*
 * Holds two static mutable values shared across the app: sequence and protocolVersion.
 */
package app.core;

public class Settings {
    public static int sequence = 0;
    public static int protocolVersion = 1;
}
