package com.platform.sdk.analytics;

import java.util.UUID;

public interface AnalyticsIdGenerator {
    String newSessionId();

    /**
     * Becomes the installation id, so it must be 8 to 128 characters long.
     */
    String newAnonymousId();

    String newEventId();

    String newBatchId();

    /**
     * Random UUIDs for every kind of id.
     */
    AnalyticsIdGenerator RANDOM = new AnalyticsIdGenerator() {
        @Override
        public String newSessionId() {
            return UUID.randomUUID().toString();
        }

        @Override
        public String newAnonymousId() {
            return UUID.randomUUID().toString();
        }

        @Override
        public String newEventId() {
            return UUID.randomUUID().toString();
        }

        @Override
        public String newBatchId() {
            return UUID.randomUUID().toString();
        }
    };
}
