/*
 * PlatformSdkException for AI requests that also carries the depletion policy from the error body,
 * which is null when the body named none or failed validation.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformSdkException;

public final class AiRequestException extends PlatformSdkException {
    private final String depletionPolicy;

    AiRequestException(int statusCode, String code, String message, String requestId,
                       String traceId, String depletionPolicy) {
        super(statusCode, code, message, requestId, traceId);
        this.depletionPolicy = depletionPolicy;
    }

    public String depletionPolicy() {
        return depletionPolicy;
    }
}
