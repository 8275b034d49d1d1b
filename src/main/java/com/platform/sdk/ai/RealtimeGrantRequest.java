/*
 * Realtime grant request built through Builder: the setters only store values and build runs every
 * check, so an invalid request fails at build. The constructor checks string lengths, that the
 * capability is a realtime code and that options are present. It then passes the capability code
 * to options.validateFor so the session options can be checked against it.
 */
package com.platform.sdk.ai;

public final class RealtimeGrantRequest {
    private final String sceneCode;
    private final String deviceId;
    private final String requestId;
    private final String idempotencyKey;
    private final String capabilityCode;
    private final RealtimeSessionOptions options;

    /**
     * Checks run in field order, so with several bad fields the message names the first; a blank
     * sceneCode is reported before a short requestId.
     */
    private RealtimeGrantRequest(Builder builder) {
        this.sceneCode = bounded(builder.sceneCode, "sceneCode", 1, 128);
        this.deviceId = bounded(builder.deviceId, "deviceId", 1, 128);
        this.requestId = bounded(builder.requestId, "requestId", 8, 128);
        this.idempotencyKey = bounded(builder.idempotencyKey, "idempotencyKey", 8, 256);
        this.capabilityCode = required(builder.capabilityCode, "capabilityCode");
        if (!RealtimeCapabilityCode.isValid(capabilityCode)) {
            throw new IllegalArgumentException("unsupported realtime capabilityCode");
        }
        // options is checked only after capabilityCode has passed isValid, so validateFor sees
        // only TTS or ASR.
        this.options = builder.options;
        if (options == null) {
            throw new IllegalArgumentException("options are required");
        }
        options.validateFor(capabilityCode);
    }

    public String sceneCode() {
        return sceneCode;
    }

    public String deviceId() {
        return deviceId;
    }

    public String requestId() {
        return requestId;
    }

    public String idempotencyKey() {
        return idempotencyKey;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    public RealtimeSessionOptions options() {
        return options;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    /**
     * Length counts UTF-16 chars, and whitespace-only values fail in required before the length
     * test.
     */
    private static String bounded(String value, String name, int minLength, int maxLength) {
        String checked = required(value, name);
        if (checked.length() < minLength || checked.length() > maxLength) {
            throw new IllegalArgumentException(name + " length is invalid");
        }
        return checked;
    }

    /**
     * Mutable and unchecked: a setter called twice keeps the last value, and each build creates a
     * new request from the current state.
     */
    public static final class Builder {
        private String sceneCode;
        private String deviceId;
        private String requestId;
        private String idempotencyKey;
        private String capabilityCode;
        private RealtimeSessionOptions options;

        public Builder sceneCode(String value) {
            this.sceneCode = value;
            return this;
        }

        public Builder deviceId(String value) {
            this.deviceId = value;
            return this;
        }

        public Builder requestId(String value) {
            this.requestId = value;
            return this;
        }

        public Builder idempotencyKey(String value) {
            this.idempotencyKey = value;
            return this;
        }

        public Builder capabilityCode(String value) {
            this.capabilityCode = value;
            return this;
        }

        public Builder options(RealtimeSessionOptions value) {
            this.options = value;
            return this;
        }

        public RealtimeGrantRequest build() {
            return new RealtimeGrantRequest(this);
        }
    }
}
