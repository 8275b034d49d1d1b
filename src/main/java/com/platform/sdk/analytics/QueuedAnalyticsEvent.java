/*
 * Immutable record of one queued analytics event: its id, payload string, creation time, the
 * earliest time of its next send attempt, and how many attempts have been counted. No method
 * changes an event in place. retryAt returns a copy with a new next-attempt time and one more
 * counted attempt. rescheduleAt returns a copy with only the time moved. The id must be non-blank,
 * the payload non-null, and the attempt count is never negative.
 */
package com.platform.sdk.analytics;

import java.util.Objects;

public final class QueuedAnalyticsEvent {
    private final String eventId;
    private final String payload;
    private final long createdAtEpochMillis;
    private final long nextAttemptAtEpochMillis;
    private final int attemptCount;

    /**
     * New events start with a next-attempt time of 0 and an attempt count of 0.
     */
    public QueuedAnalyticsEvent(String eventId, String payload, long createdAtEpochMillis) {
        this(eventId, payload, createdAtEpochMillis, 0L, 0);
    }

    public QueuedAnalyticsEvent(
            String eventId,
            String payload,
            long createdAtEpochMillis,
            long nextAttemptAtEpochMillis,
            int attemptCount
    ) {
        this.eventId = requireNonBlank(eventId, "eventId");
        this.payload = Objects.requireNonNull(payload, "payload");
        this.createdAtEpochMillis = createdAtEpochMillis;
        this.nextAttemptAtEpochMillis = nextAttemptAtEpochMillis;
        // Negative counts are floored, so -3 is stored as 0.
        this.attemptCount = Math.max(0, attemptCount);
    }

    public String eventId() {
        return eventId;
    }

    public String payload() {
        return payload;
    }

    public long createdAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public long nextAttemptAtEpochMillis() {
        return nextAttemptAtEpochMillis;
    }

    public int attemptCount() {
        return attemptCount;
    }

    /**
     * Counts a failed attempt while moving the schedule; for example, a count of 2 becomes 3, and
     * the id, payload and creation time carry over unchanged.
     */
    public QueuedAnalyticsEvent retryAt(long nextAttemptAtEpochMillis) {
        return new QueuedAnalyticsEvent(
                eventId,
                payload,
                createdAtEpochMillis,
                nextAttemptAtEpochMillis,
                attemptCount + 1
        );
    }

    /**
     * Unlike retryAt, this keeps the attempt count as it is, so a rescheduled event is not charged
     * an extra attempt.
     */
    public QueuedAnalyticsEvent rescheduleAt(long nextAttemptAtEpochMillis) {
        return new QueuedAnalyticsEvent(
                eventId,
                payload,
                createdAtEpochMillis,
                nextAttemptAtEpochMillis,
                attemptCount
        );
    }

    private static String requireNonBlank(String value, String name) {
        // Trimming is used only for the blank test; the stored id keeps its surrounding spaces, so
        // " a " stays " a ".
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
