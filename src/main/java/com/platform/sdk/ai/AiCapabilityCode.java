package com.platform.sdk.ai;

/** Closed set of AI capability codes supported by the SDK and mobile/v1 contract. */
public final class AiCapabilityCode {
    public static final String LLM_CHAT = "llm_chat";
    public static final String TTS_SYNTHESIZE = "tts_synthesize";
    public static final String ASR_STREAM = "asr_stream";
    public static final String MEETING_REALTIME = "meeting_realtime";

    private AiCapabilityCode() {}

    /**
     * The constants sit on the left, so a null candidate returns false instead of throwing.
     * Matching is exact and case-sensitive.
     */
    public static boolean isValid(String candidate) {
        return LLM_CHAT.equals(candidate)
                || TTS_SYNTHESIZE.equals(candidate)
                || ASR_STREAM.equals(candidate)
                || MEETING_REALTIME.equals(candidate);
    }
}
