package locks;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.LockError2;
import app.lock.BleConstants;

/**
 * Stand-in for a text-protocol lock (a device): it advertises "BSRLWK_V<hw>_V<fw>", keeps a clock,
 * keys, an event log, a battery level and a one-use command token, and answers the text commands
 * the SDK sends. Replies are "0" or "0,<value>" on success and "1,<code>" on an error; the GCT
 * reply carries the token between two leading and two trailing bytes. Frames are zero-padded and
 * encrypted with AES-CTR under the lock's key, except an unencrypted GDR and its reply.
 */
public class TextLockStub extends LockPeripheral {

    /** The lock's own code for a key it does not hold. */
    public static final int ERROR_UNKNOWN_KEY = 3;

    private final SecureRandom random = new SecureRandom();
    private final byte[] key;
    private byte[] token;
    public final int hardware, firmware;
    public final Set<String> keys = new LinkedHashSet<>();
    public final List<String> logs = new ArrayList<>();
    public int battery = 87;
    public boolean locked = true;
    /** How many of the next commands get the token-mismatch error whatever token they carry. */
    public int tokenMismatches;
    /** Makes an encrypted GDR fail, as on locks that answer it only unencrypted. */
    public boolean encryptedGdrFails;

    public TextLockStub(String address, String name, int hardware, int firmware, String secretKey) {
        super(address, name, "BSRLWK_V" + hardware + "_V" + firmware);
        this.hardware = hardware;
        this.firmware = firmware;
        this.key = secretKey == null ? BleConstants.KEY_ASCII : Arrays.copyOf(secretKey.getBytes(StandardCharsets.ISO_8859_1),
                ((secretKey.length() - 1) / 16 + 1) * 16);
        setClock(1_700_000_000L);
    }

    @Override
    protected void onFrame(byte[] frame) {
        String plain = new String(frame, StandardCharsets.ISO_8859_1);
        if (plain.equals("GDR")) {
            received.add("GDR (unencrypted)");
            sendFrame(("0," + version()).getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] data = unpad(aesCtr(key, BleConstants.IV_ASCII, frame));
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.equals("GCT")) {
            received.add("GCT");
            token = new byte[8];
            for (int i = 0; i < token.length; i++) {
                token[i] = (byte) ('A' + random.nextInt(26));
            }
            reply("0," + new String(token, StandardCharsets.ISO_8859_1) + "\r\n");
            return;
        }
        boolean tokenOk = token != null && data.length > token.length
                && Arrays.equals(token, Arrays.copyOf(data, token.length));
        String command = tokenOk ? text.substring(token.length) : text;
        token = null;
        received.add(command);
        if (!tokenOk || tokenMismatches > 0) {
            tokenMismatches = Math.max(0, tokenMismatches - 1);
            reply("1," + LockError2.ERROR_CODE_COMMAND_TOKEN_MISMATCH.getCode());
            return;
        }
        reply(execute(command.split(",", -1)));
    }

    private String execute(String[] args) {
        switch (args[0]) {
            case "LO":
            case "LC":
                if (!keys.contains(args[1])) {
                    return "1," + ERROR_UNKNOWN_KEY;
                }
                locked = args[0].equals("LC");
                logs.add(clock() + "," + args[0] + "," + args[1]);
                return "0";
            case "ST":
                setClock(Long.parseLong(args[1]));
                return "0";
            case "ANK":
                keys.add(args[1]);
                return "0";
            case "CL":
                logs.clear();
                return "0";
            case "GLC":
                return "0," + logs.size();
            case "GL":
                return "0," + logs.get(Integer.parseInt(args[1]));
            case "GLR":
                StringBuilder block = new StringBuilder("0,");
                for (int i = Integer.parseInt(args[1]); i <= Integer.parseInt(args[2]); i++) {
                    block.append(logs.get(i)).append('|');
                }
                return block.toString();
            case "GBP":
                return "0," + battery;
            case "GDR":
                return encryptedGdrFails ? "2" : "0," + version();
            case "DFU":
                handler.postDelayed(() -> restartAs(nextAddress(address), "SngltyDfu" + address.substring(12).replace(":", ""), true), 200);
                return "0";
            default:
                return "1," + LockError2.ERROR_CODE_UNDEFINED.getCode();
        }
    }

    private String version() {
        return "BSRLWK_V" + hardware + "_V" + firmware;
    }

    private void reply(String text) {
        byte[] plain = text.getBytes(StandardCharsets.ISO_8859_1);
        sendFrame(aesCtr(key, BleConstants.IV_ASCII, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)));
    }

    private static byte[] unpad(byte[] data) {
        int size = data.length;
        while (size > 0 && data[size - 1] == 0) {
            size--;
        }
        return Arrays.copyOf(data, size);
    }
}
