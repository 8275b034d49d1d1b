/*
 * Holds the three ids that go into each analytics event. Every instance is made through the
 * private constructor, which normalizes each id, so a stored id is either null or a trimmed,
 * non-empty string.
 */
package com.platform.sdk.analytics;

/**
 * Immutable ids an event carries; each with* call returns a new instance, and blank becomes null.
 */
final class AnalyticsIdentityContext {
    private final String anonymousId;
    private final String endpointId;
    private final String deviceAssetId;

    private AnalyticsIdentityContext(String anonymousId, String endpointId, String deviceAssetId) {
        this.anonymousId = normalize(anonymousId);
        this.endpointId = normalize(endpointId);
        this.deviceAssetId = normalize(deviceAssetId);
    }

    /**
     * With all three null, AnalyticsEnvelopeJson writes anonymous_id as null and leaves out the
     * other two keys.
     */
    static AnalyticsIdentityContext empty() {
        return new AnalyticsIdentityContext(null, null, null);
    }

    AnalyticsIdentityContext withAnonymousId(String value) {
        return new AnalyticsIdentityContext(value, endpointId, deviceAssetId);
    }

    AnalyticsIdentityContext withEndpointId(String value) {
        return new AnalyticsIdentityContext(anonymousId, value, deviceAssetId);
    }

    AnalyticsIdentityContext withDeviceAssetId(String value) {
        return new AnalyticsIdentityContext(anonymousId, endpointId, value);
    }

    String anonymousId() {
        return anonymousId;
    }

    String endpointId() {
        return endpointId;
    }

    String deviceAssetId() {
        return deviceAssetId;
    }

    /**
     * Trims as well as nulling blanks: "  ab " becomes "ab" and "   " becomes null, so a with*
     * call given blank text clears that id.
     */
    private static String normalize(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
