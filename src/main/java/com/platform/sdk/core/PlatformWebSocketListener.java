/*
 * WebSocket callbacks: open, text, binary, close with code and reason, and failure.
 */
package com.platform.sdk.core;

public interface PlatformWebSocketListener {
    void onOpen();

    void onText(String text);

    void onBinary(byte[] data);

    void onClosed(int code, String reason);

    void onFailure(Throwable error);
}
