package com.platform.sdk.analytics;

/** What the intake decided for one event of a batch. */
public enum AnalyticsEventSendStatus {
    ACCEPTED,
    RETRYABLE,
    PERMANENT_REJECTED
}
