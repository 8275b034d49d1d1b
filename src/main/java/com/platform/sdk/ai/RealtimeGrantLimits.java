/*
 * Bounds for one realtime session, each checked against a fixed range in the constructor, so every
 * instance is in range.
 */
package com.platform.sdk.ai;

public final class RealtimeGrantLimits {
    private final long maxSessionSeconds;
    private final long maxFrameBytes;
    private final long idleTimeoutSeconds;
    private final long maxTextCharacters;

    RealtimeGrantLimits(long maxSessionSeconds, long maxFrameBytes,
                        long idleTimeoutSeconds, long maxTextCharacters) {
        // The ranges are 1 to 28,800 seconds per session, 1,024 to 1,048,576 bytes per frame, 1 to
        // 300 idle seconds and 0 to 1,000,000 text characters. A text cap of 0 is what
        // RealtimeGrant requires for ASR.
        if (maxSessionSeconds < 1 || maxSessionSeconds > 28_800) {
            throw new IllegalArgumentException("maxSessionSeconds is invalid");
        }
        if (maxFrameBytes < 1_024 || maxFrameBytes > 1_048_576) {
            throw new IllegalArgumentException("maxFrameBytes is invalid");
        }
        if (idleTimeoutSeconds < 1 || idleTimeoutSeconds > 300) {
            throw new IllegalArgumentException("idleTimeoutSeconds is invalid");
        }
        if (maxTextCharacters < 0 || maxTextCharacters > 1_000_000) {
            throw new IllegalArgumentException("maxTextCharacters is invalid");
        }
        this.maxSessionSeconds = maxSessionSeconds;
        this.maxFrameBytes = maxFrameBytes;
        this.idleTimeoutSeconds = idleTimeoutSeconds;
        this.maxTextCharacters = maxTextCharacters;
    }

    public long maxSessionSeconds() {
        return maxSessionSeconds;
    }

    public long maxFrameBytes() {
        return maxFrameBytes;
    }

    public long idleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }

    public long maxTextCharacters() {
        return maxTextCharacters;
    }
}
