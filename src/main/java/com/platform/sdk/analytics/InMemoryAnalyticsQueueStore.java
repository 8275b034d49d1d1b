/*
 * Keeps queued events in a list in arrival order, oldest first, with every method synchronized on
 * the store so calls from different threads do not interleave. Events are read from the front by
 * peek, removed or swapped in place by event id, and the oldest are cut off by trimToLatest.
 */
package com.platform.sdk.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InMemoryAnalyticsQueueStore implements AnalyticsQueueStore {
    private final List<QueuedAnalyticsEvent> events = new ArrayList<QueuedAnalyticsEvent>();

    @Override
    public synchronized void enqueue(QueuedAnalyticsEvent event) {
        events.add(event);
    }

    @Override
    public synchronized List<QueuedAnalyticsEvent> peek(int limit) {
        // Clamps the limit to the range 0 to size, so a negative limit gives an empty list, and
        // returns a copy so later queue changes do not affect the caller.
        int boundedLimit = Math.max(0, Math.min(limit, events.size()));
        return new ArrayList<QueuedAnalyticsEvent>(events.subList(0, boundedLimit));
    }

    @Override
    public synchronized void remove(Set<String> eventIds) {
        events.removeIf(event -> eventIds.contains(event.eventId()));
    }

    /**
     * Replaces each queued event whose id appears in replacements, keeping its position. When two
     * replacements share an id the later one wins, and ids not in the queue are ignored.
     */
    @Override
    public synchronized void replace(List<QueuedAnalyticsEvent> replacements) {
        Map<String, QueuedAnalyticsEvent> byEventId = new HashMap<String, QueuedAnalyticsEvent>();
        for (QueuedAnalyticsEvent replacement : replacements) {
            byEventId.put(replacement.eventId(), replacement);
        }
        for (int index = 0; index < events.size(); index++) {
            QueuedAnalyticsEvent replacement =
                    byEventId.get(events.get(index).eventId());
            if (replacement != null) {
                events.set(index, replacement);
            }
        }
    }

    @Override
    public synchronized void trimToLatest(int limit) {
        // Keeps the newest entries: with five queued and a limit of three, the two oldest are
        // removed; a negative limit empties the queue.
        int boundedLimit = Math.max(0, limit);
        int deleteCount = events.size() - boundedLimit;
        if (deleteCount > 0) {
            events.subList(0, deleteCount).clear();
        }
    }

    @Override
    public synchronized void clear() {
        events.clear();
    }

    @Override
    public synchronized int size() {
        return events.size();
    }
}
