package com.solrovia.playfi.sdk.config;

/**
 * The outcome of a Pandora call. getCode() is the index of its message in the app's Pandora
 * error messages (in the order the app loads them); getValue() is the partner API's error code.
 */
public enum ResultCode {
    SUCCESS(0),
    ASYNCTASK_CANCELLED(-1),
    MAINTENANCE_MODE(1),
    SECURE_PROTOCOL_REQUIRED(2),
    CERTIFICATE_REQUIRED(3),
    API_VERSION_NOT_SUPPORTED(11),
    LICENSING_RESTRICTIONS(12),
    READ_ONLY_MODE(1000),
    INVALID_LOGIN(1002),
    USER_NOT_ACTIVE(1003),
    MAX_STATIONS_REACHED(1005),
    STATION_DOES_NOT_EXIST(1006),
    CALL_NOT_ALLOWED(1008),
    DEVICE_NOT_FOUND(1009),
    STATION_NAME_TOO_LONG(1011),
    ERROR_DEVICE_DISABLED(1034),
    CONNECTION_FAILED(-2),
    INVALID_AUTH_TOKEN(1001),
    CONNECTION_TIMEOUT(-3),
    SOCKET_TIMEOUT(-4),
    SKIP_LIMIT_REACHED(-5),
    PARTNER_NOT_SUPPORTED(-6),
    INTERNAL_ERROR(-7),
    PLAYBACK_ERROR(-8),
    ALREADY_SELECTED(1013);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getCode() {
        return ordinal();
    }

    public int getValue() {
        return value;
    }

    /** The result for a partner API error code; INTERNAL_ERROR for a code not listed. */
    static ResultCode forValue(int value) {
        for (ResultCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return INTERNAL_ERROR;
    }
}
