/*
 * Outcome of one track call. It is either queued, carrying the event id and no reason, or skipped,
 * carrying a reason and no event id. Both factories are package-private, so only analytics package
 * code creates results.
 */
package com.platform.sdk.analytics;

public final class TrackResult {
    private final boolean queued;
    private final String eventId;
    private final String reason;

    private TrackResult(boolean queued, String eventId, String reason) {
        this.queued = queued;
        this.eventId = eventId;
        this.reason = reason;
    }

    public boolean queued() {
        return queued;
    }

    public String eventId() {
        return eventId;
    }

    public String reason() {
        return reason;
    }

    static TrackResult queued(String eventId) {
        return new TrackResult(true, eventId, null);
    }

    static TrackResult skipped(String reason) {
        return new TrackResult(false, null, reason);
    }
}
