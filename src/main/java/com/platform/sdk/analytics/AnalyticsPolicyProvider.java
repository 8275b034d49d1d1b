package com.platform.sdk.analytics;

public interface AnalyticsPolicyProvider {
    /**
     * The policy that tracking and flushing follow; throwing counts as no policy.
     */
    AnalyticsRuntimePolicy currentPolicy();
}
