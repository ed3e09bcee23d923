package app.core;

/**
 * Errors reported to the SDK's callbacks. Codes below 10000 come from text-protocol locks, codes
 * from 10000 are raised by the SDK itself, and protobuf locks report 20000 + their error number.
 */
public enum LockError2 {
    ERROR_CODE_UNDEFINED(-1),
    ERROR_CODE_COMMAND_TOKEN_MISMATCH_OLD(6),
    ERROR_CODE_COMMAND_TOKEN_MISMATCH(106),
    LOCK_BUSY_PROCESSING(10001),
    LOCK_DEVICE_NOT_DISCOVERED(10002),
    LOCK_FW_VERSION_NOT_SUITABLE(10003),
    LOCK_GCT_ERROR_MAX_RETRY_REACHED(10004),
    BLE_SCANNING_ALREADY(10005),
    BLE_SCANNING_FAILED(10006),
    ERROR_CODE_SPAC_INVALID_DATA(20002),
    ERROR_CODE_PROTO_DECODE_FAIL(20003);

    private final int code;

    LockError2(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static LockError2 fromCode(int code) {
        for (LockError2 error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return ERROR_CODE_UNDEFINED;
    }
}
