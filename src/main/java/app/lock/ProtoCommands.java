/*
 * Builds serialized protobuf Command messages for the lock and carries them in SLIP frames under
 * AES-CTR with PKCS#7 padding. Each builder sets one payload plus the token bytes and returns
 * toByteArray; encryptFrame then pads, encrypts and frames that output. updateCommandToken can
 * swap the token inside a command that is already built. Incoming chunks go through
 * slipDecodeChunk, which collects unescaped bytes in the static slipBuffer until it returns true;
 * after that, decodeToString or decryptBuffered decrypt and unpad them. This decode state is
 * separate from CommandCodec's but works the same way and holds one frame at a time.
 */
package app.lock;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import app.core.MessageType;

import services.singularity.singularitysmartlocksdk.internal.proto.ProtoAPI;
import services.singularity.singularitysmartlocksdk.internal.proto.Types;

class ProtoCommands {


    /**
     * True while the next chunk must open a new frame; it is cleared after a chunk that leaves the
     * frame open and set again on the closing 0xC0 or a rejected chunk.
     */
    private static boolean freshDecode = true;
    // Set when a chunk ends with the first byte of an escape, whose second byte opens the next chunk
    private static boolean escapePending = false;

    /**
     * Unescaped bytes of the frame being collected or the last completed one; replaced at each new
     * frame and null before the first chunk.
     */
    private static ArrayList<Byte> slipBuffer;
    enum CommandType {
        GET_COMMAND_TOKEN,
        RESET,
        RESTART,
        CLEAR_LOGS,
        GET_LOGS_RANGE,
        GET_LOGS_COUNT,
        ENTRY_UNLOCK,
        EXIT_UNLOCK,
        SET_TIME,
        GET_TIME,
        DFU,
        SET_CONFIGURATIONS,
        ADD_NEW_KEY,
        ADD_RF_CARD,
        DELETE_OAC,
        DELETE_RF_CARD,
        GET_DB_ENTRIES,
        GET_DB_ENTRIES_COUNT,
        DELETE_DB_ENTRIES,
        DELETE_DB
    }


    /**
     * Every builder follows the same pattern: a payload message is set on Command together with
     * the caller's token, and the unencrypted wire bytes are returned.
     */
    static byte[] buildDfuCommand(ByteString token) {
        ProtoAPI.Dfu payload = ProtoAPI.Dfu.newBuilder().build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setDfu(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildGetDbEntriesCommand(ByteString token, MessageType dbType, int startIndex, int stopIndex) {
        // LOG, OAC and RF map to their database types; any other MessageType, including null,
        // keeps this LOG default.
        Types.db protoDbType = Types.db.LOG;
        if (dbType == MessageType.LOG)
            protoDbType = Types.db.LOG;
        else if (dbType == MessageType.OAC)
            protoDbType = Types.db.OAC;
        else if (dbType == MessageType.RF)
            protoDbType = Types.db.RFID;
        // Indexes are passed through as given, with no check on their order.
        ProtoAPI.GetDbEntry payload = ProtoAPI.GetDbEntry.newBuilder().setDbType(protoDbType).setIndexStart(startIndex).setIndexEnd(stopIndex).build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setGde(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildGetLogEntriesCommand(ByteString token, int startIndex, int stopIndex) {
        ProtoAPI.GetDbEntry payload = ProtoAPI.GetDbEntry.newBuilder().setDbType(Types.db.LOG).setIndexStart(startIndex).setIndexEnd(stopIndex).build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setGde(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildDeleteDbCommand(ByteString token) {
        // Always targets the LOG database, since no type parameter is taken.
        ProtoAPI.DeleteDb payload = ProtoAPI.DeleteDb.newBuilder().setDbType(Types.db.LOG).build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setDdb(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildSetTimeCommand(ByteString token, long timestamp) {
        // The cast keeps only the low 32 bits, so a timestamp above 2147483647 wraps to a negative
        // value.
        ProtoAPI.SetTime payload = ProtoAPI.SetTime.newBuilder().setT(Types.timestamp.newBuilder().setT((int)timestamp).build()).build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setSt(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildAddKeyCommand(ByteString token, String key, int keyType, Long valFrom, Long valTo, boolean expired) {
        DebugLog.log("addNewKey : "+key+" "+keyType+" "+valFrom+" "+valTo+" "+expired);
        // Long.parseLong throws NumberFormatException for a non-numeric key, and a null valFrom or
        // valTo fails at intValue, so callers must pass both bounds. forNumber yields null for a
        // number with no keytype value, which the generated setter rejects. The modified time is
        // always sent as 0.
        ProtoAPI.AddDbEntry payload = ProtoAPI.AddDbEntry.newBuilder().setDbOacEntry(
                Types.dboacentry.newBuilder().setKey(Long.parseLong(key)).setKeyType(Types.keytype.forNumber(keyType))
                .setValidFrom(Types.timestamp.newBuilder().setT(valFrom.intValue()).build()).setValidTo(Types.timestamp.newBuilder().setT(valTo.intValue()).build())
        .setModified(Types.timestamp.newBuilder().setT(0).build()).setExpired(expired).build()
        ).build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setAde(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildRestartCommand(ByteString token) {
        ProtoAPI.Restart payload = ProtoAPI.Restart.newBuilder().build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setRestart(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildGetDbCountCommand(ByteString token) {
        // Like the delete builder, this counts only the LOG database.
        ProtoAPI.GetDbCount payload = ProtoAPI.GetDbCount.newBuilder().setDbType(Types.db.LOG).build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setGdc(payload).setToken(token).build();
        return c.toByteArray();
    }

    static byte[] buildGetTokenCommand() {
        // The token field is set to eight zero bytes, whereas the other builders take their token
        // from the caller.
        ByteString p = ByteString.copyFrom(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        ProtoAPI.GetCommandToken payload = ProtoAPI.GetCommandToken.newBuilder().build();
        ProtoAPI.Command c = ProtoAPI.Command.newBuilder().setGct(payload).setToken(p).build();
        return c.toByteArray();
    }

    private static byte[] padPkcs7(byte[] data_in) {
        // Always adds 1 to 16 bytes, each holding the pad count. For example, 5 bytes gain 11
        // bytes of value 11, and 16 bytes gain a full block of sixteen 16s.
        int padBytes = 16 - (data_in.length % 16);
        byte[] data_out = new byte[data_in.length + padBytes];
        for (int i = 0; i < data_in.length; i++) {
            data_out[i] = data_in[i];
        }
        for (int i = data_in.length; i < data_out.length; i++) {
            data_out[i] = (byte) padBytes;
        }

        return data_out;
    }

    private static byte[] aesEncrypt(byte[] strToDecrypt, byte[] aes_key) {
        DebugLog.log("AES Encrypt in : "+DebugLog.toHex(strToDecrypt));
        // Uses BleConstants.DEFAULT_IV_ASCII rather than the IV_ASCII used by CommandCodec. Any
        // failure is logged and an empty array is returned, which slipEncode frames as C0 C0.
        byte[] cipher_str = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec sk = new SecretKeySpec(aes_key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(BleConstants.DEFAULT_IV_ASCII));
            cipher_str = cipher.doFinal(strToDecrypt);
            DebugLog.log("AES Encrypt Out : "+DebugLog.toHex(cipher_str));
        } catch (Exception e) {
            DebugLog.log("Encrypt Exception : "+e.getMessage());
        }
        return cipher_str;
    }


    private static byte[] aesDecrypt(byte[] strToDecrypt, byte[] aes_key) {
        DebugLog.log("AES Decrypt in : "+DebugLog.toHex(strToDecrypt));
        // A failure leaves an empty result, on which unpadPkcs7 then throws because the array has
        // no last byte.
        byte[] decipher = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec sk = new SecretKeySpec(aes_key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(BleConstants.DEFAULT_IV_ASCII));
            decipher = cipher.doFinal(strToDecrypt);
            DebugLog.log("AES Decrypt Out : "+DebugLog.toHex(decipher));
        } catch (Exception e) {
            DebugLog.log("Decrypt Exception : "+e.getMessage());
        }
        return decipher;
    }

    /**
     * Makes the next chunk start a new frame, discarding any partial one.
     */
    static void resetFreshDecode() {
        freshDecode = true;
    }

    // Collects a SLIP frame over several chunks; returns true once the closing delimiter is seen
    static boolean slipDecodeChunk(byte[] data_in) {

        DebugLog.log("Decoding : freshDecode : "+freshDecode);
        DebugLog.log("Data : "+DebugLog.toHex(data_in)+" : Size - "+data_in.length);
        // A starting chunk that does not begin with 0xC0 is discarded and decoding stays in the
        // fresh state; the chunk needs at least one byte, because index 0 is read directly.
        if (freshDecode) {
            slipBuffer = new ArrayList<>();
            if (data_in[0] != (byte) 0xC0) {
                freshDecode = true;
                return false;
            }
            // A 0xDB pair is unescaped only when both bytes are in this chunk, and a lone trailing
            // 0xDB is buffered raw. The first later 0xC0 ends the frame and ignores what follows
            // it.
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


            for (int i = 0; i < data_in.length; i++) {

                // If the previous chunk ended on 0xDB, a leading DC or DD rewrites that stored
                // byte to C0 or DB. For example, C0 10 DB then DD C0 yields 10 DB.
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

        // Text copy of the buffer, built only to be logged.
        String dataTillNowStr = "";
        for (int i =0;i<slipBuffer.size();i++) {
            dataTillNowStr = dataTillNowStr+ (char) (byte) slipBuffer.get(i);
        }
        DebugLog.log("dataTillNowStr : "+dataTillNowStr);
        // Only index 0 of the next chunk consults this flag.
        escapePending = data_in[data_in.length - 1] == (byte) 0xDB;
        freshDecode = false;
        return false;
    }

    /**
     * Must follow a slipDecodeChunk call that returned true, since it reads slipBuffer. The
     * decrypted bytes lose their PKCS#7 padding, and each byte becomes the char of the same value,
     * 0 to 255. Bad padding surfaces as InvalidDataException.
     */
    static String decodeToString(byte[] aes_key) {
        byte[] rawData = new byte[slipBuffer.size()];
        for (int i = 0; i < slipBuffer.size(); i++) {
            rawData[i] = (byte) slipBuffer.get(i);
        }
        DebugLog.log("Decoding : "+DebugLog.toHex(rawData));
        rawData = aesDecrypt(rawData, aes_key);
        DebugLog.log("decoded : "+DebugLog.toHex(rawData));
        byte[] decoded = unpadPkcs7(rawData);
        String str = "";
        for (int i = 0; i < decoded.length; i++) {
            str += (char) (decoded[i] & 0xFF);
        }
        return str;
    }

    /**
     * Same decryption and unpadding as decodeToString, but returns the raw bytes.
     */
    static byte[] decryptBuffered(byte[] aes_key) {
        byte[] rawData = new byte[slipBuffer.size()];
        for (int i = 0; i < slipBuffer.size(); i++) {
            rawData[i] = (byte) slipBuffer.get(i);
        }
        rawData = aesDecrypt(rawData, aes_key);
        return unpadPkcs7(rawData);
    }

    @SneakyThrows
    private static byte[] unpadPkcs7(byte[] decData) {
        // The pad count is read unsigned from the last byte; it must be 1 to 16 and no larger than
        // the array, and each of that many trailing bytes must equal it. For example, 32 bytes
        // ending in eleven 0x0B bytes return the first 21, while a last byte of 0 or 17 throws.
        int lastByte = ((int)decData[decData.length - 1]) & 0xFF;
        if ((decData.length - lastByte) >= 0 && (lastByte <= 16) && (lastByte > 0)) {
            for (int i = 0; i < lastByte; i++) {
                if (decData[decData.length - 1 - i] != decData[decData.length - 1]) {throw new InvalidDataException();}
            }
            byte[] newDec = new byte[decData.length - lastByte];
            for (int i = 0; i < newDec.length; i++) {
                newDec[i] = decData[i];
            }
            return newDec;
        } else {
            throw new InvalidDataException();
        }
    }

    // padding and SLIP encoding
    static byte[] encryptFrame(byte[] inp, byte[] aes_key) {
        DebugLog.log("Encoding data 1 : "+inp);
        // Because the pad bytes carry their own count, plaintext that ends in zero bytes keeps
        // them after unpadPkcs7, unlike the zero padding in CommandCodec.
        byte[] new_inp = padPkcs7(inp);
        return slipEncode(aesEncrypt(new_inp, aes_key));
    }

    private static byte[] slipEncode(byte[] data) {
        ArrayList<Byte> escapedData = new ArrayList<>();
        byte[] finalData;
        for (int i = 0; i < data.length; i++) {
            escapedData.add(data[i]);
        }
        // Each 0xC0 is replaced by DB DC and each 0xDB by DB DD, with i skipping the inserted
        // byte; 0xC0 is then added at both ends, so 7F C0 becomes C0 7F DB DC C0.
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
        escapedData.add(0, (byte) 0xC0);
        escapedData.add((byte) 0xC0);
        finalData = new byte[escapedData.size()];
        for (int i = 0; i < escapedData.size(); i++) {
            finalData[i] = (byte) escapedData.get(i);
        }
        DebugLog.log( "SLIP Encoded OUT : " + DebugLog.toHex(finalData));
        return finalData;
    }

    /**
     * Parses the serialized Command, copies it into a builder with only the token replaced, and
     * serializes it again. Bytes that do not parse as a Command give null, so callers must check
     * for it.
     */
    static byte[] updateCommandToken(byte[] commandBytes, ByteString newToken) {
        try {
            ProtoAPI.Command oldCommand = ProtoAPI.Command.parseFrom(commandBytes);
            return ProtoAPI.Command.newBuilder(oldCommand).setToken(newToken).build().toByteArray();
        } catch (InvalidProtocolBufferException e) {
            DebugLog.log("Error while updating token in existing command");
            return null;
        }

    }
}
