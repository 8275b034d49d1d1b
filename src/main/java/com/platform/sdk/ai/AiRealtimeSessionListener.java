/*
 * Socket callbacks that AiRealtimeClient.openSession forwards to application code, with audio
 * cloned first.
 */
package com.platform.sdk.ai;

public interface AiRealtimeSessionListener {
    void onOpen();
    void onEvent(RealtimeServerEvent event);
    void onAudio(byte[] audio);
    void onFailure(Throwable error);
    void onClosed(int code, String reason);
}
