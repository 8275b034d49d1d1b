/*
 * Runtime exception that carries the HTTP status, an error code and the request and trace ids from
 * the backend.
 */
package com.platform.sdk.core;

/** SDK error carrying the HTTP status, error code and backend correlation fields. */
public class PlatformSdkException extends RuntimeException {
    private final int statusCode;
    private final String code;
    private final String requestId;
    private final String traceId;

    public PlatformSdkException(int statusCode, String code, String message, String requestId,
                                String traceId) {
        // A blank message falls back to the code: message "  " with code "rate_limited" gives
        // getMessage() "rate_limited", and if both are null the message is null.
        super(message == null || message.trim().isEmpty() ? code : message);
        this.statusCode = statusCode;
        this.code = code;
        this.requestId = requestId;
        this.traceId = traceId;
    }

    public int statusCode() { return statusCode; }

    public String code() { return code; }

    public String requestId() { return requestId; }

    public String traceId() { return traceId; }
}
