/*
 * Open WebSocket handle: send text or binary, close with a code, or cancel.
 */
package com.platform.sdk.core;

public interface PlatformWebSocketSession {
    boolean sendText(String text);

    boolean sendBinary(byte[] data);

    void close(int code, String reason);

    void cancel();
}
