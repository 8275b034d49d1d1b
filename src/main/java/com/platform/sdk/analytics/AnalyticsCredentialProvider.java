package com.platform.sdk.analytics;

public interface AnalyticsCredentialProvider {
    /**
     * The ingest grant sent with each batch, or null when no session is open.
     */
    String currentGrant();
}
