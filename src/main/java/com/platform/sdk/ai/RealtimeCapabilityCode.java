/*
 * Holds the two realtime capability codes; isValid accepts exactly these and returns false for
 * null or any other string.
 */
package com.platform.sdk.ai;

public final class RealtimeCapabilityCode {
    public static final String TTS = "tts_synthesize";
    public static final String ASR = "asr_stream";

    private RealtimeCapabilityCode() {
    }

    public static boolean isValid(String capabilityCode) {
        return TTS.equals(capabilityCode) || ASR.equals(capabilityCode);
    }
}
