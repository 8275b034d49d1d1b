package com.platform.sdk.consent;

/**
 * Consent state returned to callers. Missing data is always denied.
 */
public final class ConsentSnapshot {
    private final String policyVersion;
    private final boolean analyticsGranted;
    private final boolean personalizationGranted;
    private final boolean crashGranted;
    private final long updatedAtEpochMillis;

    /**
     * Package-private, so it is built only inside this package. A null policyVersion becomes "",
     * which lets callers compare versions without a null check.
     */
    ConsentSnapshot(
            String policyVersion,
            boolean analyticsGranted,
            boolean personalizationGranted,
            boolean crashGranted,
            long updatedAtEpochMillis
    ) {
        this.policyVersion = policyVersion == null ? "" : policyVersion;
        this.analyticsGranted = analyticsGranted;
        this.personalizationGranted = personalizationGranted;
        this.crashGranted = crashGranted;
        this.updatedAtEpochMillis = updatedAtEpochMillis;
    }

    /**
     * Returns a deny-everything consent snapshot.
     */
    public static ConsentSnapshot deniedByDefault() {
        // All flags false, an empty version and timestamp 0 together mean "nothing recorded". This
        // value is returned for an empty or cleared store.
        return new ConsentSnapshot("", false, false, false, 0L);
    }

    /**
     * Returns the consent policy version.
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
     * Returns when the snapshot was updated.
     */
    public long updatedAtEpochMillis() {
        return updatedAtEpochMillis;
    }
}
