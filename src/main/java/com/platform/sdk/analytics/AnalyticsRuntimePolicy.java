/*
 * Holds a validated, immutable analytics policy: whether collection is on, the sampling rate, the
 * tracking plan identity, the event name to version allow-list and the batching, size, flush and
 * refresh limits. All values pass through the nested Builder, and every check runs in the private
 * constructor when build() is called, so an instance that exists already satisfies every range and
 * format rule. Callers read the policy through accessors and ask allows() whether a named event
 * version may be sent. sessionPending() supplies a disabled policy with zero sampling and no
 * allowed events.
 */
package com.platform.sdk.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class AnalyticsRuntimePolicy {
    /**
     * Matches exactly 64 lowercase hex characters, so an uppercase digest or one with a prefix is
     * rejected.
     */
    private static final Pattern SHA256 =
            Pattern.compile("^[0-9a-f]{64}$");
    private final boolean enabled;
    private final double sampleRate;
    private final String trackingPlanId;
    private final String trackingPlanVersion;
    private final String trackingPlanHash;
    /**
     * Maps each event name to the one version it accepts, in the order allowEvent was called.
     */
    private final Map<String, String> allowedEvents;
    private final int maxBatchSize;
    private final int maxEventBytes;
    private final long flushIntervalMillis;
    private final long refreshAfterSeconds;

    private AnalyticsRuntimePolicy(Builder builder) {
        this.enabled = builder.enabled;
        if (builder.sampleRate < 0.0d || builder.sampleRate > 1.0d) {
            throw new IllegalArgumentException("sampleRate must be between 0 and 1");
        }
        this.sampleRate = builder.sampleRate;
        // requireNonBlank returns the trimmed value, so stored plan fields never carry surrounding
        // whitespace and the hash is trimmed before the pattern check.
        this.trackingPlanId = requireNonBlank(builder.trackingPlanId, "trackingPlanId");
        this.trackingPlanVersion = requireNonBlank(builder.trackingPlanVersion, "trackingPlanVersion");
        this.trackingPlanHash = requireNonBlank(builder.trackingPlanHash, "trackingPlanHash");
        if (!SHA256.matcher(trackingPlanHash).matches()) {
            throw new IllegalArgumentException("trackingPlanHash must be a lowercase SHA-256 digest");
        }
        // The copy keeps later allowEvent calls on the same builder from changing this policy, and
        // the unmodifiable wrapper makes allowedEvents() read-only.
        this.allowedEvents = Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.allowedEvents));
        // An empty allow-list is accepted only when collection is disabled, which lets
        // sessionPending build without any events.
        if (enabled && allowedEvents.isEmpty()) {
            throw new IllegalArgumentException("allowedEvents must not be empty while collection is enabled");
        }
        // All four range checks are inclusive, so for example maxBatchSize 100 and
        // refreshAfterSeconds 30 are valid while 101 or 29 throw.
        if (builder.maxBatchSize < 1 || builder.maxBatchSize > 100) {
            throw new IllegalArgumentException("maxBatchSize must be between 1 and 100");
        }
        if (builder.maxEventBytes < 1024 || builder.maxEventBytes > 1_048_576) {
            throw new IllegalArgumentException("maxEventBytes must be between 1024 and 1048576");
        }
        if (builder.flushIntervalMillis < 1_000L || builder.flushIntervalMillis > 3_600_000L) {
            throw new IllegalArgumentException("flushIntervalMillis must be between 1000 and 3600000");
        }
        if (builder.refreshAfterSeconds < 30L || builder.refreshAfterSeconds > 86_400L) {
            throw new IllegalArgumentException("refreshAfterSeconds must be between 30 and 86400");
        }
        this.maxBatchSize = builder.maxBatchSize;
        this.maxEventBytes = builder.maxEventBytes;
        this.flushIntervalMillis = builder.flushIntervalMillis;
        this.refreshAfterSeconds = builder.refreshAfterSeconds;
    }

    public boolean enabled() {
        return enabled;
    }

    public double sampleRate() {
        return sampleRate;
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

    public Map<String, String> allowedEvents() {
        return allowedEvents;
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

    /**
     * Requires an exact match with the stored version: after allowEvent("screen_view", "2"),
     * allows("screen_view", "2") is true, while "1", an unknown name (get returns null) or a null
     * version give false. Inputs are not trimmed here, so " screen_view" does not match.
     */
    public boolean allows(String eventName, String eventVersion) {
        return eventVersion != null && eventVersion.equals(allowedEvents.get(eventName));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a disabled policy with no allowed events; the batch, size, flush and refresh limits
     * keep the builder defaults.
     */
    public static AnalyticsRuntimePolicy sessionPending() {
        return AnalyticsRuntimePolicy.builder()
                .enabled(false)
                .sampleRate(0.0d)
                .trackingPlanId("session-pending")
                .trackingPlanVersion("session-pending")
                .trackingPlanHash("0000000000000000000000000000000000000000000000000000000000000000")
                .build();
    }

    /**
     * Rejects null or whitespace-only input with IllegalArgumentException and returns the trimmed
     * text.
     */
    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }

    /**
     * Starts with collection enabled at full sampling, so build() throws unless allowEvent was
     * called at least once or enabled(false) was set. trackingPlanId and trackingPlanHash have no
     * default and must be supplied.
     */
    public static final class Builder {
        private boolean enabled = true;
        private double sampleRate = 1.0d;
        private String trackingPlanId;
        private String trackingPlanVersion = "unconfigured";
        private String trackingPlanHash;
        private final Map<String, String> allowedEvents = new LinkedHashMap<String, String>();
        private int maxBatchSize = 100;
        private int maxEventBytes = 32_768;
        private long flushIntervalMillis = 30_000L;
        private long refreshAfterSeconds = 300L;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder sampleRate(double sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder trackingPlanId(String trackingPlanId) {
            this.trackingPlanId = trackingPlanId;
            return this;
        }

        public Builder trackingPlanVersion(String trackingPlanVersion) {
            this.trackingPlanVersion = trackingPlanVersion;
            return this;
        }

        public Builder trackingPlanHash(String trackingPlanHash) {
            this.trackingPlanHash = trackingPlanHash;
            return this;
        }

        /**
         * Checks both arguments as soon as it is called, not at build time. Adding the same name
         * again replaces its version.
         */
        public Builder allowEvent(String eventName, String eventVersion) {
            allowedEvents.put(
                    requireNonBlank(eventName, "eventName"),
                    requireNonBlank(eventVersion, "eventVersion"));
            return this;
        }

        public Builder maxBatchSize(int maxBatchSize) {
            this.maxBatchSize = maxBatchSize;
            return this;
        }

        public Builder maxEventBytes(int maxEventBytes) {
            this.maxEventBytes = maxEventBytes;
            return this;
        }

        public Builder flushIntervalMillis(long flushIntervalMillis) {
            this.flushIntervalMillis = flushIntervalMillis;
            return this;
        }

        public Builder refreshAfterSeconds(long refreshAfterSeconds) {
            this.refreshAfterSeconds = refreshAfterSeconds;
            return this;
        }

        /**
         * Each call runs the full validation again and produces a separate policy, so one builder
         * can produce several policies.
         */
        public AnalyticsRuntimePolicy build() {
            return new AnalyticsRuntimePolicy(this);
        }
    }
}
