/*
 * Checks the claims in an ID token's payload against the SDK config and turns them into a
 * VerifiedOidcIdentity. validateClaims decodes only the middle JWT segment. It then checks, in
 * order, the issuer, subject, authorized party, nonce, audience, time window, and the account,
 * product, app, session and token-id claims, stopping at the first failure. Each rejection is
 * built by invalid() with code INVALID_ID_TOKEN.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformBase64Url;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformSdkConfig;

import java.nio.charset.StandardCharsets;

public final class OidcIdTokenClaims {
    private OidcIdTokenClaims() {
    }

    public static VerifiedOidcIdentity validateClaims(String idToken, PlatformSdkConfig config, String expectedNonce, long nowMillis) {
        if (idToken == null || idToken.trim().isEmpty()) {
            throw invalid("id_token is required");
        }
        // The -1 limit keeps trailing empty segments, so "a.b." counts as three parts while "a.b"
        // is rejected.
        String[] parts = idToken.split("\\.", -1);
        if (parts.length != 3) {
            throw invalid("id_token must be a JWT");
        }
        String payload;
        try {
            payload = new String(PlatformBase64Url.decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw invalid("id_token payload is invalid");
        }
        requireEquals(config.issuerUrl().toString(), JsonSupport.stringField(payload, "iss"), "issuer");
        String sub = JsonSupport.stringField(payload, "sub");
        requireNonBlank(sub, "sub");
        requireEquals(config.clientId(), JsonSupport.stringField(payload, "azp"), "azp");
        // A null or empty expected nonce skips the nonce check entirely.
        if (expectedNonce != null && !expectedNonce.isEmpty()) {
            requireEquals(expectedNonce, JsonSupport.stringField(payload, "nonce"), "nonce");
        }
        if (!containsAudience(payload, "account-platform") || !containsAudience(payload, config.clientId())) {
            throw invalid("audience must include account-platform and the OIDC client");
        }
        // floorDiv rounds toward negative infinity, so 1999 ms gives second 1 and -1 ms gives
        // second -1.
        long nowSeconds = Math.floorDiv(nowMillis, 1000L);
        long exp = requiredLong(payload, "exp");
        long iat = requiredLong(payload, "iat");
        Long nbf = PlatformJson.longField(payload, "nbf");
        // exp gets no skew, so a token whose exp equals the current second is already expired.
        if (exp <= nowSeconds) {
            throw invalid("id_token is expired");
        }
        // iat and nbf may run up to 60 seconds ahead: at second 1000, an iat of 1060 passes and
        // 1061 fails.
        long nowWithSkew = nowSeconds + 60L;
        if (iat > nowWithSkew) {
            throw invalid("id_token iat is in the future");
        }
        if (nbf != null && nbf > nowWithSkew) {
            throw invalid("id_token is not active yet");
        }
        String accountId = JsonSupport.stringField(payload, "account_id");
        if (accountId == null || accountId.trim().isEmpty()) {
            throw invalid("stable account_id claim is required");
        }
        String productId = JsonSupport.stringField(payload, "product_id");
        requireEquals(config.productId(), productId, "product_id");
        String appId = JsonSupport.stringField(payload, "app_id");
        requireEquals(config.appId(), appId, "app_id");
        String accountSessionId = JsonSupport.stringField(payload, "account_session_id");
        requireNonBlank(accountSessionId, "account_session_id");
        String jti = JsonSupport.stringField(payload, "jti");
        requireNonBlank(jti, "jti");
        return new VerifiedOidcIdentity(sub, accountId, productId, appId, accountSessionId, jti);
    }

    private static boolean containsAudience(String json, String audience) {
        // aud may be one string or an array. If reading it as an array throws, the audience counts
        // as absent instead of the whole check failing.
        if (audience.equals(JsonSupport.stringField(json, "aud"))) {
            return true;
        }
        try {
            return PlatformJson.stringArray(json, "aud").contains(audience);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static long requiredLong(String json, String name) {
        try {
            return PlatformJson.requiredLong(json, name);
        } catch (IllegalArgumentException ex) {
            throw invalid(ex.getMessage());
        }
    }

    private static void requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw invalid(name + " claim is required");
        }
    }

    private static void requireEquals(String expected, String actual, String name) {
        // A missing claim gives null for actual, which never equals the expected string, so it is
        // reported as a mismatch.
        if (!expected.equals(actual)) {
            throw invalid(name + " claim mismatch");
        }
    }

    static OidcException invalid(String message) {
        return new OidcException(0, "INVALID_ID_TOKEN", message);
    }
}
