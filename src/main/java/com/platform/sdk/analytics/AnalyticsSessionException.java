/*
 * A runtime exception for session failures that also carries an integer status code chosen by the
 * thrower.
 */
package com.platform.sdk.analytics;

public final class AnalyticsSessionException extends RuntimeException {
    private final int statusCode;

    public AnalyticsSessionException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
