/*
 * Builds comma-separated text commands for the lock and carries them over a byte link in SLIP
 * frames, with an optional AES-CTR layer. Outgoing text goes through getBytes and then either
 * straight to slipEncode, or through zero padding to 16-byte blocks and aesEncrypt before
 * slipEncode. Incoming bytes arrive in chunks fed to slipDecodeChunk, which unescapes them into
 * the static slipBuffer until it returns true. Only after that should decodeCommand or
 * decryptBuffered read the buffer, decrypt it if needed and strip the trailing zeros. Because the
 * decode state is static, one inbound frame is assembled at a time.
 */
package app.lock;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CommandCodec {

    /**
     * Command mnemonics: each getter returns one of them unchanged, and each builder appends
     * comma-separated arguments to one.
     */
    private static String getTokenCmd = "GCT";
    private static String dfuCmd = "DFU";
    private static String gbpCmd = "GBP";
    private static String gdrCmd = "GDR";
    private static String clCmd = "CL";
    private static String glCmd = "GL";
    private static String glrCmd = "GLR";
    private static String glcCmd = "GLC";
    private static String loCmd = "LO";
    private static String lcCmd = "LC";
    private static String stCmd = "ST";
    private static String gtCmd = "GT";
    private static String stzCmd = "STZ";
    private static String sprCmd = "SPR";
    private static String pbnCmd = "PBN";
    private static String pskCmd = "PSK";
    private static String plkCmd = "PLK";
    private static String pmpCmd = "PMP";
    private static String ankCmd = "ANK";

    /**
     * True when the next chunk must open a new frame with 0xC0. slipDecodeChunk clears it after a
     * chunk that leaves the frame open, and sets it again when the closing 0xC0 arrives or a chunk
     * is rejected.
     */
    private static boolean freshDecode = true;
    // Set when a chunk ends with the first byte of an escape, whose second byte opens the next chunk
    private static boolean escapePending = false;

    /**
     * Unescaped bytes of the current or last completed frame, without the 0xC0 delimiters. A new
     * list replaces it at the start of each frame, and it is null until the first chunk has been
     * decoded.
     */
    private static ArrayList<Byte> slipBuffer;


    /**
     * Frames the plain text with no encryption or padding; for example, GT becomes C0 47 54 C0.
     */
    static byte[] encodeWhitelistedCommand(String str) {
        DebugLog.log("Encoding whitelisted command");
        return slipEncode(str.getBytes());
    }

    static String getGctCmd() {
        return getTokenCmd;
    }
    static String getDfuCmd() {
        return dfuCmd;
    }
    static String getGdrCmd() {
        return gdrCmd;
    }
    static String getGbpCmd() {
        return gbpCmd;
    }
    static String getClCmd() {
        return clCmd;
    }
    static String buildGlCmd(int cmdId) {
        return glCmd+","+cmdId;
    }
    /**
     * For start 0 and stop 9 this yields GLR,0,9.
     */
    static String buildGlrCmd(int start, int stop) {
        return glrCmd + "," + start+","+stop;
    }
    static String getGlcCmd() {
        return glcCmd;
    }
    static String buildLoCmd(String key, int keyType) {
        return loCmd + "," + key+","+keyType;
    }
    static String buildLcCmd(String config, int val) {
        return lcCmd+","+config+","+val;
    }
    static String buildStCmd(long time) {
        return stCmd+","+ time;
    }
    static String getGtCmd() {
        return gtCmd;
    }
    /**
     * Takes no input and always yields the fixed text STZ,+,5,30.
     */
    static String buildStzCmd() {
        return stzCmd+","+"+"+","+"5"+","+"30";
    }
    static String getSprCmd() {
        return sprCmd;
    }
    static String buildPbnCmd(String bleName) {
        return pbnCmd +","+bleName;
    }
    static String buildPskCmd(String s) {
        return pskCmd +","+s;
    }
    static String buildPlkCmd(String s) {
        return plkCmd +","+s;
    }
    static String buildPmpCmd(String s) {
        return pmpCmd +","+s;
    }
    /**
     * A null bound is sent as a dash and the flag as 1 or 0. For example, key 1234, type 2, no
     * start, end 100 and not expired gives ANK,1234,2,-,100,0.
     */
    static String buildAnkCmd(String key, int keyType, Long valFrom, Long valTo, boolean expired) {
        String sFrom = valFrom==null?"-":valFrom+"";
        String sTo = valTo==null?"-":valTo+"";
        String expiredVal = expired?"1":"0";
        return ankCmd +","+key+","+keyType+","+sFrom+","+sTo+","+expiredVal;
    }

    /**
     * Makes the next slipDecodeChunk call treat its chunk as the start of a new frame, which drops
     * any frame that was only partly collected.
     */
    static void resetFreshDecode() {
        freshDecode = true;
    }

    // Collects a SLIP frame over several chunks; returns true once the closing delimiter is seen
    static boolean slipDecodeChunk(byte[] data_in) {

        DebugLog.log("Decoding : freshDecode : "+freshDecode);
        DebugLog.log("Data : "+Arrays.toString(data_in)+" : Size - "+data_in.length);
        // A first chunk must begin with 0xC0; otherwise it is dropped, false is returned, and the
        // next chunk is again tried as a frame start. The chunk must hold at least one byte, since
        // index 0 is read directly.
        if (freshDecode) {
            slipBuffer = new ArrayList<>();
            if (data_in[0] != (byte) 0xC0) {
                freshDecode = true;
                return false;
            }
            // An escape pair is decoded only when both of its bytes sit in this chunk; a 0xDB in
            // the last position is stored as is and corrected by the next chunk. The first 0xC0
            // after the opening one ends the frame, and any bytes after it in the chunk are
            // ignored.
            for (int i = 1; i < data_in.length; i++) {
                if ( (i != data_in.length -1 && data_in[i] == (byte) 0xDB) && ( data_in[i + 1] == (byte) 0xDC)) {
                    slipBuffer.add((byte) 0xC0);
                    i++;
                } else  if ( (i != data_in.length -1 && data_in[i] == (byte) 0xDB) && ( data_in[i + 1] == (byte) 0xDD)) {
                    slipBuffer.add((byte) 0xDB);
                    i++;
                } else if (data_in[i] == (byte) 0xC0) {
                    //last byte
                    freshDecode = true;
                    return true;
                } else {
                    slipBuffer.add(data_in[i]);
                }
            }
        } else {


            // Continuation chunks carry no opening delimiter, so scanning starts at index 0.
            for (int i = 0; i < data_in.length; i++) {

                // Completes an escape split across chunks by overwriting the 0xDB that was stored
                // raw at the end of the previous chunk. For example, C0 41 DB followed by DC 42 C0
                // leaves 41 C0 42 in the buffer and returns true on the second chunk.
                if (i == 0 && data_in[i] == (byte) 0xDC && escapePending) {
                    DebugLog.log("Special case in SLIP_DECODE 1");
                    slipBuffer.set(slipBuffer.size() - 1, (byte) 0xC0);
                } else if (i == 0 && data_in[i] == (byte) 0xDD && escapePending) {
                    DebugLog.log("Special case in SLIP_DECODE 2");
                    slipBuffer.set(slipBuffer.size() - 1, (byte) 0xDB);
                } else if (i != data_in.length -1 && data_in[i] == (byte) 0xDB && data_in[i + 1] == (byte) 0xDC) {
                    slipBuffer.add((byte) 0xC0);
                    i++;
                } else if (i != data_in.length -1 && data_in[i] == (byte) 0xDB && data_in[i + 1] == (byte) 0xDD) {
                    slipBuffer.add((byte) 0xDB);
                    i++;
                } else if (data_in[i] == (byte) 0xC0) {
                    //last byte
                    freshDecode = true;
                    return true;
                } else {
                    slipBuffer.add(data_in[i]);
                }

            }
        }

        // Builds a text copy of the bytes collected so far, used only for the log call below.
        String dataTillNowStr = "";
        for (int i =0;i<slipBuffer.size();i++) {
            dataTillNowStr = dataTillNowStr+ (char) (byte) slipBuffer.get(i);
        }
        DebugLog.log("dataTillNowStr : "+dataTillNowStr);
        // Kept for the next chunk, which checks it only at index 0.
        escapePending = data_in[data_in.length - 1] == (byte) 0xDB;
        // A chunk that reaches this point without a closing 0xC0 leaves the frame open, so the
        // next chunk continues it.
        freshDecode = false;
        return false;
    }

    /**
     * Reads slipBuffer, so it must follow a slipDecodeChunk call that returned true; before any
     * chunk has been decoded the buffer is null. Whitelisted frames skip decryption, but both
     * paths strip trailing zero bytes and turn each byte into the char with the same value, 0 to
     * 255.
     */
    static String decodeCommand(byte[] aes_key, boolean isWhitlisted) {
        if (isWhitlisted)
            DebugLog.log("Decoding whitelisted command");

        byte[] decoded;
        byte[] rawData = new byte[slipBuffer.size()];
        for (int i = 0; i < slipBuffer.size(); i++) {
            rawData[i] = (byte) slipBuffer.get(i);
        }
        if (isWhitlisted) {
            decoded = rawData;
        } else {
            DebugLog.log("Decoding : " + DebugLog.toHex(rawData));
            rawData = aesDecrypt(rawData, aes_key);
            decoded = rawData;
        }
        decoded = unpad(decoded);
        String str = "";
        for (int i = 0; i < decoded.length; i++) {
            str += (char) (decoded[i] & 0xFF);
        }
        DebugLog.log("Unpadded done : "+str.length()+" : Data - "+str);
        return str;
    }

    /**
     * Does the same buffer read and zero stripping as the encrypted path of decodeCommand, but
     * returns bytes instead of text.
     */
    static byte[] decryptBuffered(byte[] aes_key) {
        byte[] rawData = new byte[slipBuffer.size()];
        for (int i = 0; i < slipBuffer.size(); i++) {
            rawData[i] = (byte) slipBuffer.get(i);
        }
        return unpad(aesDecrypt(rawData, aes_key));
    }

    // AES CTR decryption
    private static byte[] aesDecrypt(byte[] strToDecrypt, byte[] aes_key) {
        // On any failure, such as a key that is not 16, 24 or 32 bytes long, the exception is only
        // logged and an empty array is returned. CTR acts as a stream, so the output is as long as
        // the input.
        byte[] decipher = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec sk = new SecretKeySpec(aes_key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(BleConstants.IV_ASCII));
            decipher = cipher.doFinal(strToDecrypt);
        } catch (Exception e) {
            DebugLog.log("Decrypt Exception : "+e.getMessage());
        }
        return decipher;
    }

    // AES CTR encryption
    private static byte[] aesEncrypt(byte[] strToDecrypt, byte[] aes_key) {
        // Uses the same IV constant as aesDecrypt, so both sides need the same key. A failure
        // yields an empty array, which slipEncode then frames as just C0 C0.
        byte[] cipher_str = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec sk = new SecretKeySpec(aes_key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(BleConstants.IV_ASCII));
            cipher_str = cipher.doFinal(strToDecrypt);
        } catch (Exception e) {
            DebugLog.log("Encrypt Exception : "+e.getMessage());
        }
        return cipher_str;
    }


    // padding and SLIP encoding
    static byte[] encryptPayload(String token, byte[] aes_key) {
        DebugLog.log("Encoding data 1 : "+token);
        // The token bytes are zero padded to whole 16-byte blocks before encryption; unpad strips
        // those zeros again on the decode side.
        byte[] inp = token.getBytes();
        byte[] new_inp = padToBlock(inp);
        return slipEncode(aesEncrypt(new_inp, aes_key));
    }

    /**
     * Puts the raw prefix bytes before the token bytes in one array, then pads, encrypts and
     * frames the whole. For example, a 4-byte prefix with a 10-byte token makes 14 bytes, which
     * are padded to 16.
     */
    static byte[] encryptWithPrefix(String token, byte[] prefix, byte[] aes_key) {
        DebugLog.log("Encoding data 2 : "+token);
        byte[] inp = token.getBytes();
        byte[] finalData = new byte[prefix.length + inp.length];
        //copy prefix to final array
        for (int i = 0; i < prefix.length; i++) {
            finalData[i] = prefix[i];
        }
        for (int i = prefix.length; i < finalData.length; i++) {
            finalData[i] = inp[i - prefix.length];
        }
        return slipEncode(aesEncrypt(padToBlock(finalData), aes_key));
    }



    // padding with zeros
    private static byte[] padToBlock(byte[] data_in) {
        // Empty input, and input whose length is already a multiple of 16, is returned unchanged.
        // Any other length rounds up to the next multiple; for example, 20 bytes become 32 with 12
        // zeros appended.
        if (data_in.length == 0 || data_in.length % 16 == 0) {
            return data_in;
        }
        int num_blocks = (data_in.length / 16) + 1;
        byte[] data_out = new byte[num_blocks * 16];
        for (int i = 0; i < data_in.length; i++) {
            data_out[i] = data_in[i];
        }
        for (int i = data_in.length; i < data_out.length; i++) {
            data_out[i] = 0;
        }
        return data_out;
    }

    // removes all the end zeros
    private static byte[] unpad(byte[] data_in) {
        int size = data_in.length;
        // Drops every trailing zero, including zeros that belonged to the plaintext itself; an
        // all-zero input becomes empty.
        while (size > 0 && data_in[size - 1] == 0) {
            size--;
        }
        byte[] data_out = new byte[size];
        for (int i = 0; i < data_out.length; i++) {
            data_out[i] = data_in[i];
        }
        return data_out;
    }

    // SLIP encoding
    private static byte[] slipEncode(byte[] data) {
        ArrayList<Byte> escapedData = new ArrayList<>();
        byte[] finalData;
        for (int i = 0; i < data.length; i++) {
            escapedData.add(data[i]);
        }
        // 0xC0 becomes DB DC and 0xDB becomes DB DD, and i also steps over the inserted second
        // byte. For example, 01 C0 DB encodes to C0 01 DB DC DB DD C0.
        for (int i = 0; i < escapedData.size(); i++) {
            if (escapedData.get(i) == (byte) 0xC0) {
                escapedData.set(i, (byte) 0xDB);
                escapedData.add(i + 1, (byte) 0xDC);
                i++;
            } else if (escapedData.get(i) == (byte) 0xDB) {
                escapedData.set(i, (byte) 0xDB);
                escapedData.add(i + 1, (byte) 0xDD);
                i++;
            }
        }
        // Delimiters go on both ends, matching the leading 0xC0 that slipDecodeChunk requires.
        escapedData.add(0, (byte) 0xC0);
        escapedData.add((byte) 0xC0);
        finalData = new byte[escapedData.size()];
        for (int i = 0; i < escapedData.size(); i++) {
            finalData[i] = (byte) escapedData.get(i);
        }
        DebugLog.log( "SLIP Encoded OUT : " + DebugLog.toHex(finalData));
        return finalData;
    }

}
