/*
 * Holds the analytics client's settings as an immutable object made through its Builder, which
 * hands itself to the private constructor for validation. Required strings must be non-blank, and
 * the endpoint and the three providers non-null; the optional strings pass through, possibly as
 * null. The limits, the backoff policy and the executor come from accessors rather than the
 * builder, so they cannot be set per config.
 */
package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformAppAttestationProvider;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * Validated analytics client configuration. The queue and retry limits have fixed defaults: up to
 * 100 events a batch, 1000 queued, 3 attempts, a 7-day TTL and the default backoff.
 */
public final class AnalyticsConfig {
    private static final int BATCH_SIZE = 100;
    private static final int MAX_QUEUE_SIZE = 1_000;
    private static final int MAX_ATTEMPTS = 3;
    /**
     * The L suffixes keep the product in long arithmetic: 7 days is 604,800,000 ms, and a count of
     * 25 days or more, which would pass int range, still comes out right.
     */
    private static final long EVENT_TTL_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    private final String appId;
    private final String appVersion;
    private final String productId;
    private final String clientId;
    private final String platform;
    private final String packageName;
    private final URI endpointUrl;
    private final AnalyticsCredentialProvider credentialProvider;
    private final AnalyticsPolicyProvider policyProvider;
    private final PlatformAppAttestationProvider appAttestationProvider;
    /**
     * Built once per config, so every backoffPolicy() call on the same config returns this one
     * instance.
     */
    private final RetryBackoffPolicy backoffPolicy = new RetryBackoffPolicy();

    /**
     * Fields are checked in declaration order, so the first missing value is the one reported.
     * appVersion, platform and packageName may be null.
     */
    private AnalyticsConfig(Builder builder) {
        this.appId = requireNonBlank(builder.appId, "appId");
        this.appVersion = builder.appVersion;
        this.productId = requireNonBlank(builder.productId, "productId");
        this.clientId = requireNonBlank(builder.clientId, "clientId");
        this.platform = builder.platform;
        this.packageName = builder.packageName;
        // A missing object field throws NullPointerException naming the field, while a blank
        // string throws IllegalArgumentException, so callers of build() can see either type.
        this.endpointUrl = Objects.requireNonNull(builder.endpointUrl, "endpointUrl");
        this.credentialProvider = Objects.requireNonNull(builder.credentialProvider, "credentialProvider");
        this.policyProvider = Objects.requireNonNull(builder.policyProvider, "policyProvider");
        this.appAttestationProvider = Objects.requireNonNull(builder.appAttestationProvider, "appAttestationProvider");
    }

    public String appId() { return appId; }

    public String appVersion() { return appVersion; }

    public String productId() { return productId; }

    public String clientId() { return clientId; }

    public String platform() { return platform; }

    public String packageName() { return packageName; }

    public URI endpointUrl() { return endpointUrl; }

    public AnalyticsCredentialProvider credentialProvider() { return credentialProvider; }

    public AnalyticsPolicyProvider policyProvider() { return policyProvider; }

    public PlatformAppAttestationProvider appAttestationProvider() { return appAttestationProvider; }

    /** Runs trackAsync, openSessionAsync and flushAsync. */
    public Executor asyncExecutor() { return ForkJoinPool.commonPool(); }

    /**
     * These accessors return constants, not builder fields, so every config reports the same
     * values.
     */
    public int batchSize() { return BATCH_SIZE; }

    public int maxQueueSize() { return MAX_QUEUE_SIZE; }

    public int maxAttempts() { return MAX_ATTEMPTS; }

    public long eventTtlMillis() { return EVENT_TTL_MILLIS; }

    public RetryBackoffPolicy backoffPolicy() { return backoffPolicy; }

    /**
     * Each call gives a fresh, empty builder, so separate builders share no state.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * trim() only decides blankness; the untrimmed input is returned, so "  " fails but " app "
     * passes and is stored with its spaces.
     */
    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    /**
     * Mutable and not synchronized; each setter overwrites its field and returns this for
     * chaining. One builder can build several configs, each validated on its own.
     */
    public static final class Builder {
        private String appId;
        private String appVersion;
        private String productId;
        private String clientId;
        private String platform;
        private String packageName;
        private URI endpointUrl;
        private AnalyticsCredentialProvider credentialProvider;
        private AnalyticsPolicyProvider policyProvider;
        private PlatformAppAttestationProvider appAttestationProvider;

        public Builder appId(String appId) { this.appId = appId; return this; }

        public Builder appVersion(String appVersion) { this.appVersion = appVersion; return this; }

        public Builder productId(String productId) { this.productId = productId; return this; }

        public Builder clientId(String clientId) { this.clientId = clientId; return this; }

        public Builder platform(String platform) { this.platform = platform; return this; }

        public Builder packageName(String packageName) { this.packageName = packageName; return this; }

        /**
         * Only non-null is checked at build time; the scheme, host and path are taken as given.
         */
        public Builder endpointUrl(URI endpointUrl) { this.endpointUrl = endpointUrl; return this; }

        public Builder credentialProvider(AnalyticsCredentialProvider credentialProvider) {
            this.credentialProvider = credentialProvider;
            return this;
        }

        public Builder policyProvider(AnalyticsPolicyProvider policyProvider) {
            this.policyProvider = policyProvider;
            return this;
        }

        /**
         * Required like the other providers: build() fails without one even when no attestation is
         * to be sent.
         */
        public Builder appAttestationProvider(PlatformAppAttestationProvider appAttestationProvider) {
            this.appAttestationProvider = appAttestationProvider;
            return this;
        }

        /** All validation happens here, so an invalid builder fails only at build time. */
        public AnalyticsConfig build() { return new AnalyticsConfig(this); }
    }
}
