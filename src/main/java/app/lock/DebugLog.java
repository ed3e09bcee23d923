/*
 * Provides logging helpers and tests on device names; log discards its message, so every log call
 * has no effect, while toHex and the name tests return real results.
 */
package app.lock;

public class DebugLog {

    // logging is disabled
    static void log(String msg) {}

    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x0A, -1} gives 0A FF with a
     * trailing space.
     */
    static String toHex(byte[] decodedChunk) {
        StringBuilder sb = new StringBuilder();
        for(byte b : decodedChunk)
            sb.append(String.format("%02X ", b));
        return sb.toString();
    }
    static boolean isDfuName(String name) {
        return ((name.toLowerCase().indexOf("sngltydfu") == 0) ||
                (name.equals("Singularity - dfu")));
    }

    /**
     * Both this test and isSpacDevice check a lowercase prefix plus an exact length, 17 here and
     * 16 there, so no name matches both.
     */
    static boolean isSpacdName(String name) {
        return (name.toLowerCase().indexOf("spacd") == 0) && (name.length() == 17);
    }

    static boolean isSngltyDevice(String name) {
        return !isDfuName(name) && (name.toLowerCase().indexOf("snglty") == 0);
    }

    static boolean isSpacDevice(String name) {
        return (name.toLowerCase().indexOf("spac") == 0) && (name.length() == 16);
    }
}
