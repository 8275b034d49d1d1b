package com.platform.sdk.analytics;

public interface AnalyticsSessionTransport {
    /**
     * Exchanges a session request, authorization and app attestation for a session.
     */
    AnalyticsSession createSession(
            AnalyticsSessionRequest request,
            String authorization,
            String appAttestation);
}
