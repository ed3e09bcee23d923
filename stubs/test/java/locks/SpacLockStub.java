package locks;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.lock.BleConstants;
import services.singularity.singularitysmartlocksdk.internal.proto.ProtoAPI;
import services.singularity.singularitysmartlocksdk.internal.proto.Types;

/**
 * Stand-in for a protobuf (SPAC) lock (a device): it advertises a 16-character "SPAC..." name and
 * "SPAC_V<hw>_V<fw>_V<bl>", keeps a clock, OAC keys, a log database and a command token, and
 * answers each ProtoAPI.Command with a ProtoAPI.Response. Frames are PKCS#7-padded and encrypted
 * with AES-CTR under the lock's key.
 */
public class SpacLockStub extends LockPeripheral {

    private final SecureRandom random = new SecureRandom();
    private final byte[] key = BleConstants.KEY_ASCII;
    private ByteString token;
    public final Set<Long> keys = new LinkedHashSet<>();
    public final List<Types.dblogentry> logs = new ArrayList<>();
    /** The error the next command gets instead of being done, if set. */
    public Types.error_code failNextWith;
    /** Makes the next reply bytes that are not a Response. */
    public boolean garbleNextReply;

    public SpacLockStub(String address, String name, int hardware, int firmware, int bootloader) {
        super(address, name, "SPAC_V" + hardware + "_V" + firmware + "_V" + bootloader);
        setClock(1_700_000_000L);
    }

    @Override
    protected void onFrame(byte[] frame) {
        byte[] data = aesCtr(key, BleConstants.DEFAULT_IV_ASCII, frame);
        ProtoAPI.Command command;
        try {
            command = ProtoAPI.Command.parseFrom(Arrays.copyOf(data, data.length - data[data.length - 1]));
        } catch (InvalidProtocolBufferException e) {
            reply(ProtoAPI.Response.newBuilder().setErrorCode(Types.error_code.DECODE_FAIL));
            return;
        }
        ProtoAPI.Command.PayloadCase type = command.getPayloadCase();
        received.add(type.name());
        ProtoAPI.Response.Builder response = ProtoAPI.Response.newBuilder().setErrorCode(Types.error_code.NONE);
        if (type == ProtoAPI.Command.PayloadCase.GCT) {
            byte[] fresh = new byte[8];
            random.nextBytes(fresh);
            token = ByteString.copyFrom(fresh);
            reply(response.setGctr(ProtoAPI.GetCommandTokenResponse.newBuilder().setToken(token)));
            return;
        }
        boolean tokenOk = command.getToken().equals(token);
        token = null;
        if (!tokenOk) {
            reply(response.setErrorCode(Types.error_code.COMMAND_TOKEN_MISMATCH));
            return;
        }
        if (failNextWith != null) {
            reply(response.setErrorCode(failNextWith));
            failNextWith = null;
            return;
        }
        switch (type) {
            case ST:
                setClock(command.getSt().getT().getT() & 0xFFFFFFFFL);
                break;
            case ADE:
                keys.add(command.getAde().getDbOacEntry().getKey());
                break;
            case GDC:
                response.setGdcr(ProtoAPI.GetDbCountResponse.newBuilder().setCount(logs.size()));
                break;
            case GDE:
                ProtoAPI.GetDbEntryResponseLog.Builder entries = ProtoAPI.GetDbEntryResponseLog.newBuilder();
                for (int i = command.getGde().getIndexStart(); i <= command.getGde().getIndexEnd() && i < logs.size(); i++) {
                    entries.addDbLogEntry(logs.get(i));
                }
                response.setGderle(entries);
                break;
            case DDB:
                logs.clear();
                break;
            case RESTART:
                handler.postDelayed(() -> restartAs(address, name, false), 200);
                break;
            case DFU:
                handler.postDelayed(() -> restartAs(nextAddress(address), "SPACD" + name.substring(4), true), 200);
                break;
            default:
                response.setErrorCode(Types.error_code.DECODE_FAIL);
        }
        reply(response);
    }

    private void reply(ProtoAPI.Response.Builder response) {
        byte[] message = response.build().toByteArray();
        if (garbleNextReply && !response.hasGctr()) {
            garbleNextReply = false;
            message = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        int padding = 16 - message.length % 16;
        byte[] padded = Arrays.copyOf(message, message.length + padding);
        Arrays.fill(padded, message.length, padded.length, (byte) padding);
        sendFrame(aesCtr(key, BleConstants.DEFAULT_IV_ASCII, padded));
    }
}
