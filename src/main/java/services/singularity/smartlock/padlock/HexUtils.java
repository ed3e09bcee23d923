/*
 * Turns a byte array into uppercase hex, with two characters for each byte.
 */
package services.singularity.smartlock.padlock;

import java.util.Locale;

public class HexUtils {
    public static String toHexString(byte[] arrays) {
        String result = "";
        for (byte b : arrays) {
            // Masking with 0xFF treats the byte as unsigned, so -1 becomes ff rather than
            // ffffffff.
            String a = Integer.toHexString(b & 0xFF);
            if (a.length() == 1) {
                a = "0" + a;
            }
            result += a.toUpperCase(Locale.CHINA);
        }
        return result;
    }
}
