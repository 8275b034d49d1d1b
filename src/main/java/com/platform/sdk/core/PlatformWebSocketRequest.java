package com.platform.sdk.core;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable WebSocket opening request: the URI and the headers of the upgrade, in the order added.
 */
public final class PlatformWebSocketRequest {
    private final URI uri;
    private final Map<String, String> headers;

    private PlatformWebSocketRequest(URI uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<String, String>(headers));
    }

    public static Builder builder() {
        return new Builder();
    }

    public URI uri() {
        return uri;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public static final class Builder {
        private URI uri;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        private Builder() {
        }

        public Builder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        /** A repeated name replaces the earlier value. */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** Later builder calls do not change the built request. */
        public PlatformWebSocketRequest build() {
            return new PlatformWebSocketRequest(uri, headers);
        }
    }
}
