/*
 * Sends one AI request-response call to the product's BFF endpoint and turns the reply into an
 * AiRequestResult or a thrown PlatformSdkException. request checks product and usage-session
 * policy locally, builds auth headers (broker-bound or attested, depending on the attestation
 * provider), and posts the request JSON with an idempotency key. It screens the raw body for size
 * and surrogate pairing before it looks at the status. A 200 body goes through parseSuccess, which
 * demands an exact field set bound to the sent request; any other status goes through safeError,
 * which falls back to a generic status-only error when the envelope does not validate.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AiRequestClient {
    /**
     * Upper bound on the response body's UTF-8 size, 1,048,576 bytes; it is passed to the HTTP
     * client and enforced again by isSafeResponseBody.
     */
    private static final long MAX_RESPONSE_BODY_BYTES = 1_048_576;
    /**
     * Cap on the success text, counted in code points rather than UTF-16 chars, so a surrogate
     * pair counts once.
     */
    private static final int MAX_RESULT_CODE_POINTS = 32_768;

    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    public AiRequestClient(PlatformSdkConfig config, PlatformHttpClient http,
                           PlatformAccessTokenProvider accessTokens,
                           PlatformAppAttestationProvider attestation) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.accessTokens = Objects.requireNonNull(accessTokens, "accessTokens");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
    }

    /**
     * Throws on every failure path and never returns null; the policy checks run before headers()
     * fetches a token or any network call is made, so a rejected request costs no round trip.
     */
    public AiRequestResult request(AiRequest request) {
        Objects.requireNonNull(request, "request");
        // For the two listed product ids only llm_chat may be requested; other products skip this
        // check. The error carries the caller's requestId but an empty trace id, since no server
        // was contacted.
        if (("phone".equals(config.productId()) || "lingban".equals(config.productId())) &&
                !"llm_chat".equals(request.capabilityCode())) {
            throw new PlatformSdkException(400, "PRODUCT_AI_CAPABILITY_DISABLED",
                    "Current product policy allows only LLM request-response", request.requestId(), "");
        }
        // A usageSessionId is accepted only when product, client, app, scene and capability all
        // match the fixed combination in isPhoneLobsterUsageSessionRequest; a null id always
        // passes.
        if (request.usageSessionId() != null && !isPhoneLobsterUsageSessionRequest(request)) {
            throw new PlatformSdkException(400, "AI_USAGE_SESSION_FORBIDDEN",
                    "usageSessionId is only allowed for Phone Lobster LLM requests", request.requestId(), "");
        }
        Map<String, String> headers = headers();
        // The put needs the map from PlatformRequestHeaders to accept writes; the key comes from
        // the request, so repeated calls with the same request send the same key.
        headers.put("Idempotency-Key", request.idempotencyKey());
        PlatformResponse response = http.execute(new PlatformRequest("POST",
                config.resolveBffPath("mobile/v1/products/" + config.productId() + "/ai/requests"),
                headers, request.toJson(), MAX_RESPONSE_BODY_BYTES));
        // The body is screened before the status is read, so error details in an oversized or
        // badly paired body are never parsed: a 200 becomes INVALID_AI_RESPONSE (502), and any
        // other status becomes a generic AI_REQUEST_HTTP_<status> error.
        if (!isSafeResponseBody(response.body())) {
            if (response.statusCode() == 200) {
                throw invalidResponse();
            }
            throw fallbackError(response.statusCode());
        }
        // Only exactly 200 counts as success; 201 or 204 are handled as errors.
        if (response.statusCode() != 200) {
            throw safeError(response);
        }
        return parseSuccess(response.body(), request);
    }

    /**
     * True only when all five identifiers equal the literals below; if any one differs it returns
     * false.
     */
    private boolean isPhoneLobsterUsageSessionRequest(AiRequest request) {
        return "phone".equals(config.productId()) && "phone-android".equals(config.clientId())
                && "phone-lobster-android".equals(config.appId()) && "phone_lobster".equals(request.sceneCode())
                && "llm_chat".equals(request.capabilityCode());
    }

    private Map<String, String> headers() {
        // NONE selects broker-bound headers without attestation, and any other provider adds
        // attestation via authenticatedJson; both use the ai.request scope string.
        if (attestation == null || attestation == PlatformAppAttestationProvider.NONE) {
            return PlatformRequestHeaders.brokerBoundJson(config,
                    accessTokens.accessToken(), "ai.request");
        }
        return PlatformRequestHeaders.authenticatedJson(config,
                accessTokens.accessToken(), attestation, "ai.request");
    }

    /**
     * Every validation failure inside surfaces as INVALID_AI_RESPONSE, except that a
     * PlatformSdkException raised by a helper is rethrown unchanged.
     */
    private static AiRequestResult parseSuccess(String body, AiRequest request) {
        try {
            // The top level must have exactly these four keys, so an extra field such as trace_id
            // also rejects the body.
            requireExactKeys(body, "request_id", "status", "capability_code", "result");
            String requestId = boundedPublicString(body, "request_id", 8, 128);
            String status = boundedPublicString(body, "status", 1, 32);
            String capabilityCode = boundedPublicString(body, "capability_code", 1, 128);
            // Binds the reply to the request: the echoed request_id and capability_code must equal
            // what was sent and status must be succeeded, so status pending with matching ids
            // still fails.
            if (!request.requestId().equals(requestId) || !"succeeded".equals(status)
                    || !request.capabilityCode().equals(capabilityCode)) {
                throw new IllegalArgumentException("AI response binding mismatch");
            }
            String result = AiJson.requiredObject(body, "result");
            // Only llm_chat results are decoded; the result object must hold exactly one key,
            // text, which must be non-empty and at most MAX_RESULT_CODE_POINTS code points.
            if (!"llm_chat".equals(capabilityCode)) {
                throw new IllegalArgumentException("AI response capability is unsupported");
            }
            requireExactKeys(result, "text");
            return new AiRequestResult(requestId, capabilityCode, nonEmptyResult(result, "text"));
        } catch (RuntimeException e) {
            if (e instanceof PlatformSdkException) {
                throw (PlatformSdkException) e;
            }
            throw invalidResponse();
        }
    }

    /**
     * Returns and never throws: an error envelope that fails any check yields fallbackError with
     * just the status code. The top level may hold error and request_id plus an optional trace_id,
     * and the error object code and message plus an optional depletion_policy. For example, keys
     * {error, request_id, detail} fail the three-key rule and fall back.
     */
    private static PlatformSdkException safeError(PlatformResponse response) {
        try {
            List<String> keys = AiJson.objectKeys(response.body());
            if (!keys.contains("error") || !keys.contains("request_id") || keys.size() > 3
                    || (keys.size() == 3 && !keys.contains("trace_id"))) {
                throw new IllegalArgumentException("invalid AI error envelope");
            }
            String errorObject = AiJson.requiredObject(response.body(), "error");
            List<String> errorKeys = AiJson.objectKeys(errorObject);
            if (!errorKeys.contains("code") || !errorKeys.contains("message") || errorKeys.size() > 3
                    || (errorKeys.size() == 3 && !errorKeys.contains("depletion_policy"))) {
                throw new IllegalArgumentException("invalid AI error object");
            }
            String code = boundedErrorCode(errorObject);
            String message = boundedPublicString(errorObject, "message", 1, 512);
            String requestId = boundedPublicString(response.body(), "request_id", 8, 128);
            // trace_id is optional here, and its absence becomes an empty string, not null.
            String traceId = keys.contains("trace_id") ? boundedPublicString(response.body(), "trace_id", 8, 128) : "";
            // Stays null unless the error object has depletion_policy, which must then be deny or
            // product_decides.
            String depletionPolicy = null;
            if (errorKeys.contains("depletion_policy")) {
                depletionPolicy = boundedPublicString(errorObject, "depletion_policy", 1, 32);
                if (!"deny".equals(depletionPolicy) && !"product_decides".equals(depletionPolicy)) {
                    throw new IllegalArgumentException("invalid depletion policy");
                }
            }
            return new AiRequestException(response.statusCode(), code, message, requestId, traceId, depletionPolicy);
        } catch (RuntimeException e) {
            return fallbackError(response.statusCode());
        }
    }

    private static String boundedErrorCode(String errorObject) {
        String code = boundedPublicString(errorObject, "code", 1, 128);
        // Limits codes to ASCII letters, digits, underscore, dot and hyphen; QUOTA.EXCEEDED-1
        // passes, and a code with a space fails.
        if (!code.matches("^[A-Za-z0-9_.-]+$")) {
            throw new IllegalArgumentException("invalid error code");
        }
        return code;
    }

    /**
     * Length is measured in code points, so a surrogate pair counts as one. Any char in 0x00 to
     * 0x1F or 0x7F to 0x9F rejects the value, so a message containing a newline or U+0085 fails.
     */
    private static String boundedPublicString(String json, String field, int minLength, int maxLength) {
        String value = AiJson.requiredString(json, field);
        int codePoints = value.codePointCount(0, value.length());
        if (codePoints < minLength || codePoints > maxLength) {
            throw new IllegalArgumentException(field + " length is invalid");
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character <= 0x1f || (character >= 0x7f && character <= 0x9f)) {
                throw new IllegalArgumentException(field + " contains control characters");
            }
        }
        return value;
    }

    /**
     * Unlike boundedPublicString, this applies no control-character filter, so multi-line text is
     * allowed; only emptiness and the code point cap are checked.
     */
    private static String nonEmptyResult(String json, String field) {
        String value = AiJson.requiredString(json, field);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("AI result is empty");
        }
        if (value.codePointCount(0, value.length()) > MAX_RESULT_CODE_POINTS) {
            throw new IllegalArgumentException("AI result is too long");
        }
        return value;
    }

    // Counts the body's UTF-8 size and rejects unpaired surrogates or bodies over the limit.
    private static boolean isSafeResponseBody(String body) {
        // A null body passes this check and is left to the later status and parsing steps.
        if (body == null) {
            return true;
        }
        long totalBytes = 0;
        for (int i = 0; i < body.length(); i++) {
            char character = body.charAt(i);
            // A high surrogate must be followed by a low one; the pair counts 4 bytes and the
            // index skips past the low surrogate. A trailing high surrogate, or a low surrogate
            // met first, makes the body unsafe.
            if (Character.isHighSurrogate(character)) {
                i++;
                if (i >= body.length() || !Character.isLowSurrogate(body.charAt(i))) {
                    return false;
                }
                totalBytes += 4;
                if (totalBytes > MAX_RESPONSE_BODY_BYTES) {
                    return false;
                }
            } else if (Character.isLowSurrogate(character)) {
                return false;
            } else {
                // BMP chars count 1 byte up to 0x7F, 2 up to 0x7FF and 3 above, so aé中 totals
                // 1+2+3 = 6 bytes. The limit is checked after each char, so the scan stops at the
                // first overflow.
                long units = character <= 0x7f ? 1 : (character <= 0x7ff ? 2 : 3);
                totalBytes += units;
                if (totalBytes > MAX_RESPONSE_BODY_BYTES) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Matches by count and membership, so key order is free but a missing or extra key fails;
     * {status, request_id} checked against four expected keys fails on count.
     */
    private static void requireExactKeys(String json, String... expectedKeys) {
        List<String> keys = AiJson.objectKeys(json);
        if (keys.size() != expectedKeys.length) {
            throw new IllegalArgumentException("AI response fields are invalid");
        }
        for (String key : expectedKeys) {
            if (!keys.contains(key)) {
                throw new IllegalArgumentException("AI response fields are invalid");
            }
        }
    }

    /**
     * Status 502 with empty request and trace ids, since the body yielded no validated ids.
     */
    private static PlatformSdkException invalidResponse() {
        return new PlatformSdkException(502, "INVALID_AI_RESPONSE", "AI response is invalid", "", "");
    }

    /**
     * Status 503, for example, gives code AI_REQUEST_HTTP_503 with empty ids and no depletion
     * policy.
     */
    private static AiRequestException fallbackError(int statusCode) {
        return new AiRequestException(statusCode, "AI_REQUEST_HTTP_" + statusCode,
                "AI request failed", "", "", null);
    }
}
