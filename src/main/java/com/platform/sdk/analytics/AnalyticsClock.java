/*
 * Supplies the current time in epoch milliseconds and as an ISO-8601 UTC string.
 */
package com.platform.sdk.analytics;

import java.time.Instant;

public interface AnalyticsClock {
    long nowEpochMillis();

    default String nowIsoString() {
        return Instant.ofEpochMilli(nowEpochMillis()).toString();
    }

    AnalyticsClock SYSTEM = System::currentTimeMillis;
}
