/*
 * Immutable result of an HTTP call: status code, headers and body text. Headers are copied into an
 * unmodifiable insertion-ordered map, a null body becomes empty, and the two-argument constructor
 * uses an empty header map.
 */
package com.platform.sdk.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final String body;

    public PlatformResponse(int statusCode, String body) {
        this(statusCode, Collections.<String, String>emptyMap(), body);
    }

    public PlatformResponse(int statusCode, Map<String, String> headers, String body) {
        this.statusCode = statusCode;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<String, String>(headers));
        this.body = body == null ? "" : body;
    }

    public int statusCode() {
        return statusCode;
    }

    public String body() {
        return body;
    }

    public Map<String, String> headers() {
        return headers;
    }
}
