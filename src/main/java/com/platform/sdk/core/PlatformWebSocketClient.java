/*
 * Host WebSocket transport that connects and reports events to a listener.
 */
package com.platform.sdk.core;

/** Host WebSocket abstraction. */
public interface PlatformWebSocketClient {
    PlatformWebSocketSession connect(PlatformWebSocketRequest request, PlatformWebSocketListener listener);
}
