/*
 * Fetches the product's capability snapshot with one authenticated GET using the capabilities.read
 * scope and maps the JSON into a CapabilitySnapshot. Any 2xx status counts as success, and other
 * statuses become a PlatformSdkException carrying request and trace ids read from the body. On
 * success each ai_capabilities entry becomes an AiCapabilityAvailability. The product id is then
 * checked against the configured one before the snapshot is built.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CapabilitySnapshotClient {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    public CapabilitySnapshotClient(PlatformSdkConfig config, PlatformHttpClient http,
                                    PlatformAccessTokenProvider accessTokens,
                                    PlatformAppAttestationProvider attestation) {
        this.config = config;
        this.http = http;
        this.accessTokens = accessTokens;
        this.attestation = attestation;
    }

    public CapabilitySnapshot get() {
        Map<String, String> headers = PlatformRequestHeaders.authenticatedJson(config,
                accessTokens.accessToken(), attestation, "capabilities.read");
        PlatformResponse response = http.execute(new PlatformRequest("GET",
                config.resolveBffPath("mobile/v1/products/" + config.productId() + "/capabilities"),
                headers, ""));
        // A 404, for example, yields code CAPABILITY_SNAPSHOT_HTTP_404; the ids are read with
        // stringField rather than the required readers used for the success fields.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(response.statusCode(),
                    "CAPABILITY_SNAPSHOT_HTTP_" + response.statusCode(), "capability snapshot request failed",
                    AiJson.stringField(response.body(), "request_id"), AiJson.stringField(response.body(), "trace_id"));
        }
        List<AiCapabilityAvailability> aiCapabilities = new ArrayList<>();
        for (String capability : AiJson.objectArray(response.body(), "ai_capabilities")) {
            // capability_code, available, quota_state and depletion_policy use the required
            // readers, while reason_code is read with stringField.
            aiCapabilities.add(new AiCapabilityAvailability(
                    AiJson.requiredString(capability, "capability_code"),
                    AiJson.requiredBoolean(capability, "available"),
                    AiJson.requiredString(capability, "quota_state"),
                    AiJson.requiredString(capability, "depletion_policy"),
                    AiJson.stringField(capability, "reason_code")));
        }
        String productId = AiJson.requiredString(response.body(), "product_id");
        // The product check runs only after all capabilities are parsed, and it throws
        // IllegalArgumentException rather than PlatformSdkException, so callers catching only the
        // SDK type do not see it.
        if (!config.productId().equals(productId)) {
            throw new IllegalArgumentException("capability snapshot product_id mismatch");
        }
        return new CapabilitySnapshot(AiJson.requiredString(response.body(), "snapshot_version"),
                productId,
                AiJson.requiredString(response.body(), "tier_code"),
                AiJson.stringArray(response.body(), "feature_codes"),
                aiCapabilities,
                AiJson.requiredString(response.body(), "evaluated_at"),
                AiJson.requiredString(response.body(), "expires_at"));
    }
}
