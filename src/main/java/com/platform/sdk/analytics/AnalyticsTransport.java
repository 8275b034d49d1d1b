/*
 * Defines how a prepared batch is handed off for delivery, returning the result of that send.
 */
package com.platform.sdk.analytics;

public interface AnalyticsTransport {
    AnalyticsBatchSendResult sendBatch(AnalyticsBatchRequest request);
}
