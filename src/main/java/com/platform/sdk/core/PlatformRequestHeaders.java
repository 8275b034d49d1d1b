/*
 * Builds the header maps sent with platform JSON requests. json supplies the base content-type and
 * identity headers from the config. The other methods start from that map and add a bearer token,
 * but each first enforces which product, client and app binding, and which operation names, its
 * kind of call allows. authenticatedJson also asks an attestation provider for a per-operation
 * value, while accountBoundJson and brokerBoundJson check fixed allow-lists instead; a failed rule
 * throws IllegalStateException.
 */
package com.platform.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformRequestHeaders {
    private PlatformRequestHeaders() {}

    /**
     * Returns a fresh mutable LinkedHashMap on each call so that callers can add headers;
     * insertion order keeps the headers in the order they are put.
     */
    public static Map<String, String> json(PlatformSdkConfig config) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("X-Platform-Product-Id", config.productId());
        headers.put("X-Platform-Client-Id", config.clientId());
        headers.put("X-Platform-App-Id", config.appId());
        headers.put("X-Platform-Installation-Id", config.installationId());
        headers.put("X-Platform-Contract-Version", config.contractVersion());
        return headers;
    }

    /**
     * The token is checked before the attestation provider, so a blank token is reported first.
     * The attestation is requested for config and operation, and a null or blank result
     * throws.
     */
    public static Map<String, String> authenticatedJson(
            PlatformSdkConfig config,
            String accessToken,
            PlatformAppAttestationProvider attestationProvider,
            String operation) {
        Map<String, String> headers = json(config);
        headers.put("Authorization", "Bearer " + required(accessToken, "accessToken"));
        // NONE is refused just like null, so this path needs a provider other than NONE.
        if (attestationProvider == null || attestationProvider == PlatformAppAttestationProvider.NONE) {
            throw new IllegalStateException("app attestation provider is required");
        }
        String attestation = required(
                attestationProvider.attestationFor(new PlatformAppAttestationRequest(config, operation)),
                "app attestation");
        headers.put("X-Platform-App-Attestation", attestation);
        return headers;
    }

    /**
     * Only the phone account app on the phone-android client may use this, and only for the two
     * account operations. The binding is checked before the operation, so a wrong app fails first
     * even when the operation is also bad. No attestation is requested here, only the bearer
     * token.
     */
    public static Map<String, String> accountBoundJson(PlatformSdkConfig config, String accessToken, String operation) {
        requirePhoneBinding(config, "phone-account-android", "phone account app");
        String requiredOperation = required(operation, "operation");
        if (!"account.current".equals(requiredOperation)
                && !"account.overview.read".equals(requiredOperation)) {
            throw new IllegalStateException("unsupported phone account-bound operation");
        }
        Map<String, String> headers = json(config);
        headers.put("Authorization", "Bearer " + required(accessToken, "accessToken"));
        return headers;
    }

    /**
     * Picks the allow-list by appId, and requirePhoneBinding then also checks the product and
     * client for that app. With appId phone-translate-android, a clientId other than phone-android
     * fails the binding, and with the right binding only account.overview.read passes. Unlike
     * accountBoundJson, a blank operation is rejected before the app is looked at.
     */
    public static Map<String, String> brokerBoundJson(PlatformSdkConfig config, String accessToken, String operation) {
        String requiredOperation = required(operation, "operation");
        if ("phone-meeting-android".equals(config.appId())) {
            requirePhoneBinding(config, "phone-meeting-android", "phone meeting app");
            if (!isPhoneMeetingOperation(requiredOperation)) {
                throw new IllegalStateException("unsupported phone meeting broker-bound operation");
            }
        } else if ("phone-lobster-android".equals(config.appId())) {
            requirePhoneBinding(config, "phone-lobster-android", "phone lobster app");
            if (!isPhoneLobsterOperation(requiredOperation)) {
                throw new IllegalStateException("unsupported phone lobster broker-bound operation");
            }
        } else if ("phone-translate-android".equals(config.appId())) {
            requirePhoneBinding(config, "phone-translate-android", "phone translate app");
            if (!"account.overview.read".equals(requiredOperation)) {
                throw new IllegalStateException("unsupported phone translate broker-bound operation");
            }
        } else {
            // Any other appId, null included, is refused.
            throw new IllegalStateException("unsupported phone broker-bound app binding");
        }
        Map<String, String> headers = json(config);
        headers.put("Authorization", "Bearer " + required(accessToken, "accessToken"));
        return headers;
    }

    /**
     * All three values must match exactly: product phone, client phone-android and the given
     * appId; label only shapes the error message.
     */
    private static void requirePhoneBinding(PlatformSdkConfig config, String appId, String label) {
        if (!PlatformProductId.PHONE.equals(config.productId())
                || !"phone-android".equals(config.clientId())
                || !appId.equals(config.appId())) {
            throw new IllegalStateException(label + " binding is required");
        }
    }

    /**
     * Allow-list for the meeting app; account.overview.read is shared with the other phone apps.
     */
    private static boolean isPhoneMeetingOperation(String operation) {
        return "phone.meeting.direct.start".equals(operation)
                || "account.overview.read".equals(operation)
                || "phone.meeting.direct.resume".equals(operation)
                || "phone.meeting.direct.ack".equals(operation)
                || "phone.meeting.direct.renew".equals(operation)
                || "phone.meeting.direct.pause".equals(operation)
                || "phone.meeting.direct.stop".equals(operation)
                || "phone.meeting.direct.abort".equals(operation)
                || "phone.meeting.direct.summary".equals(operation);
    }

    /**
     * Allow-list for the lobster app: usage sessions, AI calls and wallet history reads, plus the
     * shared account.overview.read.
     */
    private static boolean isPhoneLobsterOperation(String operation) {
        return "phone.lobster.usage_session.open".equals(operation)
                || "account.overview.read".equals(operation)
                || "phone.lobster.usage_session.heartbeat".equals(operation)
                || "phone.lobster.usage_session.close".equals(operation)
                || "phone.lobster.usage_session.history".equals(operation)
                || "phone.lobster.usage_session.detail".equals(operation)
                || "ai.request".equals(operation)
                || "phone.lobster.ai.complete".equals(operation)
                || "phone.lobster.ai.stream".equals(operation)
                || "phone.lobster.ai.connection_test".equals(operation)
                || "commerce.wallet.recharge.history.read".equals(operation)
                || "commerce.wallet.consumption.history.read".equals(operation);
    }

    /**
     * Throws IllegalStateException rather than IllegalArgumentException for a null or
     * whitespace-only value, and returns the value untrimmed; name only goes into the message.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(name + " is required");
        }
        return value;
    }
}
