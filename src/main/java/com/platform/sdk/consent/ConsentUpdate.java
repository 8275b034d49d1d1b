package com.platform.sdk.consent;

/**
 * User-facing consent change.
 */
public final class ConsentUpdate {
    private final String policyVersion;
    private final boolean analyticsGranted;
    private final boolean personalizationGranted;
    private final boolean crashGranted;
    private final long updatedAtEpochMillis;

    /**
     * Only policyVersion is validated, and a null, empty or whitespace-only value throws at
     * build(). The flags and the timestamp are not checked.
     */
    private ConsentUpdate(Builder builder) {
        if (builder.policyVersion == null || builder.policyVersion.trim().isEmpty()) {
            throw new IllegalArgumentException("policyVersion is required");
        }
        // Stored untrimmed, so " v2" and "v2" stay distinct.
        this.policyVersion = builder.policyVersion;
        this.analyticsGranted = builder.analyticsGranted;
        this.personalizationGranted = builder.personalizationGranted;
        this.crashGranted = builder.crashGranted;
        this.updatedAtEpochMillis = builder.updatedAtEpochMillis;
    }

    /**
     * Returns the policy version for this update.
     */
    public String policyVersion() {
        return policyVersion;
    }

    /**
     * Returns whether analytics consent is granted.
     */
    public boolean analyticsGranted() {
        return analyticsGranted;
    }

    /**
     * Returns whether personalization consent is granted.
     */
    public boolean personalizationGranted() {
        return personalizationGranted;
    }

    /**
     * Returns whether crash-reporting consent is granted.
     */
    public boolean crashGranted() {
        return crashGranted;
    }

    /**
     * Returns when this update happened.
     */
    public long updatedAtEpochMillis() {
        return updatedAtEpochMillis;
    }

    /**
     * Starts a fluent builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a consent update.
     */
    public static final class Builder {
        /**
         * Unset builder fields keep Java defaults: a null version, all three flags false, and
         * timestamp 0. An update that sets only the version therefore denies everything, and
         * withdrawAll relies on that.
         */
        private String policyVersion;
        private boolean analyticsGranted;
        private boolean personalizationGranted;
        private boolean crashGranted;
        /**
         * No range check, so 0 or a negative value passes through to the snapshot unchanged.
         */
        private long updatedAtEpochMillis;

        /**
         * Sets the consent policy version.
         */
        public Builder policyVersion(String policyVersion) {
            this.policyVersion = policyVersion;
            return this;
        }

        /**
         * Sets analytics consent.
         */
        public Builder analyticsGranted(boolean analyticsGranted) {
            this.analyticsGranted = analyticsGranted;
            return this;
        }

        /**
         * Sets personalization consent.
         */
        public Builder personalizationGranted(boolean personalizationGranted) {
            this.personalizationGranted = personalizationGranted;
            return this;
        }

        /**
         * Sets crash-reporting consent.
         */
        public Builder crashGranted(boolean crashGranted) {
            this.crashGranted = crashGranted;
            return this;
        }

        /**
         * Sets the update timestamp in epoch milliseconds.
         */
        public Builder updatedAtEpochMillis(long updatedAtEpochMillis) {
            this.updatedAtEpochMillis = updatedAtEpochMillis;
            return this;
        }

        /**
         * Builds the update.
         */
        public ConsentUpdate build() {
            // The builder stays mutable after build(). Each call reads its current fields, so one
            // builder can produce several differing updates.
            return new ConsentUpdate(this);
        }
    }
}
