package com.platform.sdk.analytics;

import java.util.List;
import java.util.Set;

/**
 * Queue of tracked events waiting to be sent, oldest first.
 */
public interface AnalyticsQueueStore {
    void enqueue(QueuedAnalyticsEvent event);

    /**
     * Returns a copy of at most limit events, oldest first.
     */
    List<QueuedAnalyticsEvent> peek(int limit);

    void remove(Set<String> eventIds);

    /**
     * Puts each replacement in the place of the queued event with the same id.
     */
    void replace(List<QueuedAnalyticsEvent> replacements);

    /**
     * Keeps only the latest limit events.
     */
    void trimToLatest(int limit);

    void clear();

    int size();
}
