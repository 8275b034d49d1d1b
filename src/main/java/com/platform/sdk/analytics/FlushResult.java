/*
 * Holds the counts from one flush attempt: events sent and how many were accepted, left for retry,
 * rejected, dropped or expired, plus an optional reason. The fields are set only through the
 * package-private constructor, and the class offers no setters.
 */
package com.platform.sdk.analytics;

public final class FlushResult {
    private final int sent;
    private final int accepted;
    private final int retrying;
    private final int rejected;
    private final int dropped;
    private final int expired;
    private final String reason;

    FlushResult(
            int sent,
            int accepted,
            int retrying,
            int rejected,
            int dropped,
            int expired,
            String reason) {
        this.sent = sent;
        this.accepted = accepted;
        this.retrying = retrying;
        this.rejected = rejected;
        this.dropped = dropped;
        this.expired = expired;
        this.reason = reason;
    }

    public int sent() {
        return sent;
    }

    public int accepted() {
        return accepted;
    }

    public int retrying() {
        return retrying;
    }

    public int rejected() {
        return rejected;
    }

    public int dropped() {
        return dropped;
    }

    public int expired() {
        return expired;
    }

    public String reason() {
        return reason;
    }

    /**
     * Builds the result for a flush that sent nothing, so sent, accepted, retrying and rejected
     * are all zero.
     */
    static FlushResult empty(int dropped, int expired, String reason) {
        return new FlushResult(0, 0, 0, 0, dropped, expired, reason);
    }
}
