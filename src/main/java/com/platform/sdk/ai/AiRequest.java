/*
 * Immutable LLM chat request built either from a single prompt or from a list of messages. The
 * shared constructor validates four identifiers. The factories validate the text, and
 * withUsageSessionId validates the usage id. withUsageSessionId returns a copy rather than
 * changing this one. toJson renders the request body, whose payload object holds either the prompt
 * or the messages array.
 */
package com.platform.sdk.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class AiRequest {
    /**
     * Limits are counted in Unicode code points, not UTF-16 chars.
     */
    private static final int MAX_PROMPT_CODE_POINTS = 32_768;
    private static final int MAX_MESSAGES = 128;

    private final String sceneCode;
    private final String deviceId;
    private final String requestId;
    private final String idempotencyKey;
    private final String capabilityCode;
    private final String prompt;
    private final List<AiLlmMessage> messages;
    private final String usageSessionId;

    /**
     * Capability, prompt, messages and usageSessionId are stored as given. Both factories and
     * withUsageSessionId check them before calling here.
     */
    private AiRequest(
            String sceneCode,
            String deviceId,
            String requestId,
            String idempotencyKey,
            String capabilityCode,
            String prompt,
            List<AiLlmMessage> messages,
            String usageSessionId) {
        this.sceneCode = requireIdentifier(sceneCode, "sceneCode", 1, 128);
        this.deviceId = requireIdentifier(deviceId, "deviceId", 1, 128);
        // The request id and the idempotency key each need at least 8 code points.
        this.requestId = requireIdentifier(requestId, "requestId", 8, 128);
        this.idempotencyKey =
                requireIdentifier(idempotencyKey, "idempotencyKey", 8, 256);
        this.capabilityCode = capabilityCode;
        this.prompt = prompt;
        this.messages = messages;
        this.usageSessionId = usageSessionId;
    }

    public static AiRequest llmPrompt(
            String sceneCode,
            String deviceId,
            String requestId,
            String idempotencyKey,
            String prompt) {
        return new AiRequest(sceneCode, deviceId, requestId, idempotencyKey,
                AiCapabilityCode.LLM_CHAT,
                requireText(prompt, "prompt", MAX_PROMPT_CODE_POINTS),
                Collections.emptyList(), null);
    }

    /**
     * Accepts 1 to 128 messages. A null element fails with a NullPointerException. The messages
     * are copied into an unmodifiable list, so later changes to the caller's list do not affect
     * this request.
     */
    public static AiRequest llmMessages(
            String sceneCode,
            String deviceId,
            String requestId,
            String idempotencyKey,
            List<AiLlmMessage> messages) {
        Objects.requireNonNull(messages, "messages");
        if (messages.isEmpty() || messages.size() > MAX_MESSAGES) {
            throw new IllegalArgumentException("messages must contain between 1 and 128 items");
        }
        List<AiLlmMessage> copy = new ArrayList<>(messages.size());
        for (AiLlmMessage message : messages) {
            copy.add(Objects.requireNonNull(message, "message"));
        }
        return new AiRequest(sceneCode, deviceId, requestId, idempotencyKey,
                AiCapabilityCode.LLM_CHAT, null,
                Collections.unmodifiableList(copy), null);
    }

    /**
     * Runs the constructor checks again and validates the new id (8 to 128 code points). The
     * original request is left unchanged.
     */
    public AiRequest withUsageSessionId(String usageSessionId) {
        return new AiRequest(
                sceneCode, deviceId, requestId, idempotencyKey, capabilityCode,
                prompt, messages, requireIdentifier(usageSessionId,
                "usageSessionId", 8, 128));
    }

    public String sceneCode() { return sceneCode; }
    public String deviceId() { return deviceId; }
    public String requestId() { return requestId; }
    public String idempotencyKey() { return idempotencyKey; }
    public String capabilityCode() { return capabilityCode; }
    public String usageSessionId() { return usageSessionId; }

    /**
     * The fields are written in a fixed order, and usage_session_id is added only when one is set.
     */
    String toJson() {
        StringBuilder payload = new StringBuilder("{\"scene_code\":\"")
                .append(AiJson.escape(sceneCode))
                .append("\",\"device_id\":\"").append(AiJson.escape(deviceId))
                .append("\",\"request_id\":\"").append(AiJson.escape(requestId))
                .append("\",\"idempotency_key\":\"")
                .append(AiJson.escape(idempotencyKey))
                .append("\",\"capability_code\":\"")
                .append(AiJson.escape(capabilityCode))
                .append("\",\"payload\":").append(payloadJson());
        if (usageSessionId != null) {
            payload.append(",\"usage_session_id\":\"")
                    .append(AiJson.escape(usageSessionId)).append('"');
        }
        return payload.append('}').toString();
    }

    /**
     * A non-null prompt means the llmPrompt form was used. Otherwise the messages are joined with
     * commas, for example two messages give {"messages":[{...},{...}]}.
     */
    private String payloadJson() {
        if (prompt != null) {
            return "{\"prompt\":\"" + AiJson.escape(prompt) + "\"}";
        }
        StringBuilder payload = new StringBuilder("{\"messages\":[");
        for (int i = 0; i < messages.size(); i++) {
            if (i > 0) payload.append(',');
            payload.append(messages.get(i).toJson());
        }
        return payload.append("]}").toString();
    }

    /**
     * Length is counted in code points, so an emoji stored as two chars counts as 1. A null or
     * empty value fails with "<name> is required".
     */
    static String requireText(String value, String name, int maxCodePoints) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        if (value.codePointCount(0, value.length()) > maxCodePoints) {
            throw new IllegalArgumentException(name + " is too long");
        }
        return value;
    }

    /**
     * A null value fails with the same "length is invalid" message as a value whose length is out
     * of range.
     */
    private static String requireIdentifier(
            String value, String name, int minCodePoints, int maxCodePoints) {
        if (value == null) {
            throw new IllegalArgumentException(name + " length is invalid");
        }
        int codePoints = value.codePointCount(0, value.length());
        if (codePoints < minCodePoints || codePoints > maxCodePoints) {
            throw new IllegalArgumentException(name + " length is invalid");
        }
        // Rejects C0 controls (0x00–0x1F) and DEL through the C1 range (0x7F–0x9F). Surrogate
        // chars fall outside these ranges, so characters outside the BMP pass.
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current <= 0x1F || (current >= 0x7F && current <= 0x9F)) {
                throw new IllegalArgumentException(
                        name + " contains control characters");
            }
        }
        return value;
    }
}
