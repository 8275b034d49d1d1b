/*
 * Carries the user's three consent flags, which AnalyticsEnvelopeJson copies into each event. The
 * fields are final, so changing one flag yields a new object that keeps the other two while the
 * old one stays as it was.
 */
package com.platform.sdk.analytics;

/**
 * Immutable consent switches; all start off, and each with* call returns a new instance.
 */
final class AnalyticsPrivacyContext {
    private final boolean analyticsConsent;
    private final boolean personalizationConsent;
    private final boolean crashConsent;

    /**
     * Package-private starting point: callers begin from all-false and switch flags on one at a
     * time.
     */
    AnalyticsPrivacyContext() {
        this(false, false, false);
    }

    private AnalyticsPrivacyContext(boolean analyticsConsent, boolean personalizationConsent, boolean crashConsent) {
        this.analyticsConsent = analyticsConsent;
        this.personalizationConsent = personalizationConsent;
        this.crashConsent = crashConsent;
    }

    /**
     * Example: new AnalyticsPrivacyContext().withAnalyticsConsent(true) gives true, false, false,
     * and the context it was called on stays all false.
     */
    AnalyticsPrivacyContext withAnalyticsConsent(boolean enabled) {
        return new AnalyticsPrivacyContext(enabled, personalizationConsent, crashConsent);
    }

    AnalyticsPrivacyContext withPersonalizationConsent(boolean enabled) {
        return new AnalyticsPrivacyContext(analyticsConsent, enabled, crashConsent);
    }

    AnalyticsPrivacyContext withCrashConsent(boolean enabled) {
        return new AnalyticsPrivacyContext(analyticsConsent, personalizationConsent, enabled);
    }

    boolean analyticsConsent() {
        return analyticsConsent;
    }

    boolean personalizationConsent() {
        return personalizationConsent;
    }

    boolean crashConsent() {
        return crashConsent;
    }
}
