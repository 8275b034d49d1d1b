/*
 * Validated realtime session grant whose constructor rejects any field that breaks its rules.
 * Every instance holds a request id of 8 to 128 chars, a supported capability code, a token of 16
 * to 4096 chars, a platform-relative websocket path, protocol 1.0.0, and limits that fit the
 * capability. Checks run in field order and throw IllegalArgumentException on the first failure.
 */
package com.platform.sdk.ai;

import java.net.URI;

public final class RealtimeGrant {
    public static final String PROTOCOL_VERSION = "1.0.0";

    private final String requestId;
    private final String capabilityCode;
    private final String accessToken;
    private final String expiresAt;
    private final String websocketPath;
    private final String protocolVersion;
    private final RealtimeGrantLimits limits;

    RealtimeGrant(String requestId, String capabilityCode, String accessToken, String expiresAt,
                  String websocketPath, String protocolVersion, RealtimeGrantLimits limits) {
        this.requestId = bounded(requestId, "requestId", 8, 128);
        this.capabilityCode = required(capabilityCode, "capabilityCode");
        if (!RealtimeCapabilityCode.isValid(capabilityCode)) {
            throw new IllegalArgumentException("unsupported realtime capabilityCode");
        }
        this.accessToken = bounded(accessToken, "accessToken", 16, 4096);
        this.expiresAt = required(expiresAt, "expiresAt");
        this.websocketPath = platformPath(websocketPath);
        this.protocolVersion = required(protocolVersion, "protocolVersion");
        if (!PROTOCOL_VERSION.equals(protocolVersion)) {
            throw new IllegalArgumentException("unsupported realtime protocol version");
        }
        if (limits == null) {
            throw new IllegalArgumentException("limits are required");
        }
        // TTS grants need a positive text cap and ASR grants must carry 0, so an ASR grant with
        // maxTextCharacters 500 is rejected.
        if (RealtimeCapabilityCode.TTS.equals(capabilityCode) && limits.maxTextCharacters() < 1) {
            throw new IllegalArgumentException("TTS maxTextCharacters is required");
        }
        if (!RealtimeCapabilityCode.TTS.equals(capabilityCode) && limits.maxTextCharacters() != 0) {
            throw new IllegalArgumentException("maxTextCharacters is only valid for TTS");
        }
        this.limits = limits;
    }

    public String requestId() {
        return requestId;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    public String accessToken() {
        return accessToken;
    }

    public String expiresAt() {
        return expiresAt;
    }

    public String websocketPath() {
        return websocketPath;
    }

    public String protocolVersion() {
        return protocolVersion;
    }

    public RealtimeGrantLimits limits() {
        return limits;
    }

    private static String platformPath(String path) {
        String checked = bounded(path, "websocketPath", 1, 512);
        URI uri = URI.create(checked);
        if (uri.isAbsolute() || !checked.startsWith("/") || checked.startsWith("//") ||
                uri.getFragment() != null) {
            throw new IllegalArgumentException("websocketPath must be a platform-relative path");
        }
        return checked;
    }

    /**
     * Blankness is tested on the trimmed value, but the untrimmed value is returned and stored.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    /**
     * Lengths are UTF-16 char counts, not code points.
     */
    private static String bounded(String value, String name, int minLength, int maxLength) {
        String checked = required(value, name);
        if (checked.length() < minLength || checked.length() > maxLength) {
            throw new IllegalArgumentException(name + " length is invalid");
        }
        return checked;
    }
}
