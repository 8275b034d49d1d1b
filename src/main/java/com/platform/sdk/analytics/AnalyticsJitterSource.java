package com.platform.sdk.analytics;

import java.util.concurrent.ThreadLocalRandom;

public interface AnalyticsJitterSource {
    /**
     * A value in 0..1 that spreads retry delays.
     */
    double nextUnit();

    AnalyticsJitterSource RANDOM = () -> ThreadLocalRandom.current().nextDouble();
}
