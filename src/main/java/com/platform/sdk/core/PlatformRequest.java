/*
 * Immutable description of an outgoing HTTP call: method, target URI, headers, body text and a
 * response body byte limit. The constructor copies the headers into an unmodifiable
 * insertion-ordered map, so later changes to the caller's map don't show here, and it stores a
 * null body as empty.
 */
package com.platform.sdk.core;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformRequest {
    /**
     * 1 MiB, that is 1048576 bytes.
     */
    public static final long DEFAULT_MAX_RESPONSE_BODY_BYTES = 1024L * 1024L;

    private final String method;
    private final URI uri;
    private final Map<String, String> headers;
    private final String body;
    private final long maxResponseBodyBytes;

    public PlatformRequest(String method, URI uri, Map<String, String> headers, String body) {
        this(method, uri, headers, body, DEFAULT_MAX_RESPONSE_BODY_BYTES);
    }

    public PlatformRequest(String method, URI uri, Map<String, String> headers, String body,
            long maxResponseBodyBytes) {
        // The limit must lie from 1 through Integer.MAX_VALUE, which keeps it int-sized even
        // though it is stored as a long.
        if (maxResponseBodyBytes <= 0 || maxResponseBodyBytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("maxResponseBodyBytes must be a positive int-sized limit");
        }
        this.method = method;
        this.uri = uri;
        // Copying through the LinkedHashMap constructor throws NullPointerException for a null
        // headers map.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<String, String>(headers));
        this.body = body == null ? "" : body;
        this.maxResponseBodyBytes = maxResponseBodyBytes;
    }

    public String method() {
        return method;
    }

    public URI uri() {
        return uri;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public String body() {
        return body;
    }

    public long maxResponseBodyBytes() {
        return maxResponseBodyBytes;
    }
}
