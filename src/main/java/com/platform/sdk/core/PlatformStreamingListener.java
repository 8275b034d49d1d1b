/*
 * Streaming response callbacks: status and headers on open, text chunks, then completion or
 * failure.
 */
package com.platform.sdk.core;

import java.util.Map;

public interface PlatformStreamingListener {
    void onOpen(int statusCode, Map<String, String> headers);

    void onChunk(String chunk);

    void onComplete();

    void onFailure(Throwable error);
}
