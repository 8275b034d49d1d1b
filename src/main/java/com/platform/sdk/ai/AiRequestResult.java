/*
 * Read-only result of a successful AI request, holding the echoed request id, the capability code
 * and the text. Only package code can build one, which AiRequestClient does after validating them.
 */
package com.platform.sdk.ai;

public final class AiRequestResult {
    private final String requestId;
    private final String capabilityCode;
    private final String text;

    AiRequestResult(String requestId, String capabilityCode, String text) {
        this.requestId = requestId;
        this.capabilityCode = capabilityCode;
        this.text = text;
    }

    public String requestId() {
        return requestId;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    public String text() {
        return text;
    }
}
