/*
 * Holds a request id and W3C trace and span ids, validated once at creation so the instance is
 * always well formed. headers() turns them into the X-Request-Id and traceparent headers to send
 * with a request.
 */
package com.platform.sdk.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** W3C trace context holder together with the request id. */
public final class PlatformTraceContext {
    private final String requestId;
    private final String traceId;
    private final String spanId;

    private PlatformTraceContext(String requestId, String traceId, String spanId) {
        this.requestId = requireNonBlank(requestId, "requestId");
        this.traceId = requireHex(traceId, 32, "traceId");
        this.spanId = requireHex(spanId, 16, "spanId");
    }

    public static PlatformTraceContext create(String requestId, String traceId, String spanId) {
        return new PlatformTraceContext(requestId, traceId, spanId);
    }

    public String requestId() { return requestId; }

    public String traceId() { return traceId; }

    public Map<String, String> headers() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Request-Id", requestId);
        // Version 00 and flags 01 (sampled) frame the ids, e.g. "00-" + 32 hex + "-" + 16 hex +
        // "-01".
        headers.put("traceparent", "00-" + traceId + "-" + spanId + "-01");
        // LinkedHashMap keeps X-Request-Id first, and callers get a read-only view.
        return Collections.unmodifiableMap(headers);
    }

    private static String requireHex(String value, int length, String name) {
        // matches() must cover the whole string, so exactly length characters are needed;
        // uppercase hex such as "ABCD..." is rejected.
        if (value == null || !value.matches("[0-9a-f]{" + length + "}")) {
            throw new IllegalArgumentException(name + " must be " + length + " lowercase hex characters");
        }
        return value;
    }

    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
