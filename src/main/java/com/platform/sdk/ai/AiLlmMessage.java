/*
 * One chat message. Its role must be system, user or assistant, and its content must pass
 * AiRequest.requireText (non-empty, at most 32,768 code points). toJson renders the message as one
 * element of the messages array built by AiRequest.payloadJson.
 */
package com.platform.sdk.ai;

public final class AiLlmMessage {
    private final String role;
    private final String content;

    private AiLlmMessage(String role, String content) {
        if (!"system".equals(role) && !"user".equals(role) && !"assistant".equals(role)) {
            throw new IllegalArgumentException("role is invalid");
        }
        this.role = role;
        this.content = AiRequest.requireText(content, "content", 32_768);
    }

    public static AiLlmMessage of(String role, String content) {
        return new AiLlmMessage(role, content);
    }

    public String role() { return role; }

    public String content() { return content; }

    String toJson() {
        return "{\"role\":\"" + AiJson.escape(role) + "\",\"content\":\""
                + AiJson.escape(content) + "\"}";
    }
}
