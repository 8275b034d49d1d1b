/*
 * Carries an issued session: the grant, its expiry, the app and tracking plan identity, the
 * collection switches and limits, and an event allow-list. All string fields must be non-blank and
 * are stored trimmed, and the plan hash must be 64 lowercase hex characters. Numeric limits are
 * stored as given without range checks, and the allow-list is copied into a read-only map.
 */
package com.platform.sdk.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AnalyticsSession {
    /**
     * Used with String.matches, which compiles the pattern on every call.
     */
    private static final String SHA256_PATTERN = "^[0-9a-f]{64}$";
    private final String grant;
    private final String expiresAt;
    private final String appId;
    private final String trackingPlanId;
    private final String trackingPlanVersion;
    private final String trackingPlanHash;
    private final boolean enabled;
    private final double sampleRate;
    private final int maxBatchSize;
    private final int maxEventBytes;
    private final long flushIntervalMillis;
    private final long refreshAfterSeconds;
    private final Map<String, String> allowedEvents;

    /**
     * Package-private, so instances come from code in this package. Any blank string argument
     * throws IllegalArgumentException, and a null allowedEvents throws NullPointerException.
     */
    AnalyticsSession(
            String grant,
            String expiresAt,
            String appId,
            String trackingPlanId,
            String trackingPlanVersion,
            String trackingPlanHash,
            boolean enabled,
            double sampleRate,
            int maxBatchSize,
            int maxEventBytes,
            long flushIntervalMillis,
            long refreshAfterSeconds,
            Map<String, String> allowedEvents) {
        this.grant = required(grant, "grant");
        this.expiresAt = required(expiresAt, "expiresAt");
        this.appId = required(appId, "appId");
        this.trackingPlanId = required(trackingPlanId, "trackingPlanId");
        this.trackingPlanVersion = required(trackingPlanVersion, "trackingPlanVersion");
        this.trackingPlanHash = required(trackingPlanHash, "trackingPlanHash");
        // The pattern is tested on the already trimmed hash.
        if (!this.trackingPlanHash.matches(SHA256_PATTERN)) {
            throw new IllegalArgumentException("trackingPlanHash must be a lowercase SHA-256 digest");
        }
        this.enabled = enabled;
        this.sampleRate = sampleRate;
        this.maxBatchSize = maxBatchSize;
        this.maxEventBytes = maxEventBytes;
        this.flushIntervalMillis = flushIntervalMillis;
        this.refreshAfterSeconds = refreshAfterSeconds;
        // The copy separates the stored map from the caller's map, so later changes by the caller
        // do not show through.
        this.allowedEvents = Collections.unmodifiableMap(
                new LinkedHashMap<String, String>(Objects.requireNonNull(allowedEvents, "allowedEvents")));
    }

    public String grant() {
        return grant;
    }

    public String expiresAt() {
        return expiresAt;
    }

    public String appId() {
        return appId;
    }

    public String trackingPlanId() {
        return trackingPlanId;
    }

    public String trackingPlanVersion() {
        return trackingPlanVersion;
    }

    public String trackingPlanHash() {
        return trackingPlanHash;
    }

    public boolean enabled() {
        return enabled;
    }

    public double sampleRate() {
        return sampleRate;
    }

    public int maxBatchSize() {
        return maxBatchSize;
    }

    public int maxEventBytes() {
        return maxEventBytes;
    }

    public long flushIntervalMillis() {
        return flushIntervalMillis;
    }

    public long refreshAfterSeconds() {
        return refreshAfterSeconds;
    }

    public Map<String, String> allowedEvents() {
        return allowedEvents;
    }

    /**
     * Same rule as the policy's requireNonBlank: blank input throws, otherwise the trimmed value
     * is returned.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
