/*
 * Exchanges the app's native access token for a short-lived access token by POSTing app_id,
 * installation_id, nonce and scopes as JSON to the account token-exchange path. The response is
 * accepted only on HTTP 200 and only if it passes several checks. Its keys must include every
 * required key and none outside the allowed set. Its nonce, client, app, installation and token
 * types must echo the request and config. Its scope string and scopes array must both equal the
 * requested scopes. Other failures while parsing become an AccountBrokerException with a
 * response-invalid code.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public final class PhoneAccountBrokerTokenExchangeClient {

    public static final String TOKEN_EXCHANGE_PATH = "v1/auth/broker/token-exchange";

    /**
     * 128 × 1024 = 131,072 bytes, passed to the HTTP client as the response body limit.
     */
    private static final long MAX_RESPONSE_BODY_BYTES = 128L * 1024L;

    /**
     * Each of these keys must be present in the response.
     */
    private static final List<String> REQUIRED_RESPONSE_KEYS = Arrays.asList(
            "exchange_id",
            "response_id",
            "request_nonce",
            "access_token",
            "token_id",
            "issued_token_type",
            "token_type",
            "expires_in",
            "expires_at",
            "scope",
            "scopes",
            "subject",
            "account_id",
            "source_account_session_id",
            "source_endpoint_id",
            "product_id",
            "client_id",
            "app_id",
            "audience",
            "installation_id"
    );

    /**
     * A superset of the required keys; the extra ones are optional, and any key outside this set
     * rejects the response.
     */
    private static final Set<String> ALLOWED_RESPONSE_KEYS = new LinkedHashSet<>(Arrays.asList(
            "exchange_id",
            "response_id",
            "request_nonce",
            "access_token",
            "token_id",
            "issued_token_type",
            "token_type",
            "expires_in",
            "expires_at",
            "scope",
            "scopes",
            "subject",
            "account_id",
            "source_account_session_id",
            "source_endpoint_id",
            "product_id",
            "client_id",
            "consumer_oidc_client_id",
            "broker_oidc_client_id",
            "app_id",
            "package_name",
            "signing_certificate_sha256",
            "audience",
            "installation_id"
    ));

    private final PlatformSdkConfig config;

    private final PlatformHttpClient http;

    /**
     * Called once per exchange; a null or blank token throws IllegalStateException before any
     * request is sent.
     */
    private final Supplier<String> nativeAccessTokens;

    public PhoneAccountBrokerTokenExchangeClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            Supplier<String> nativeAccessTokens
    ) {

        this.config = Objects.requireNonNull(config, "config");

        this.http = Objects.requireNonNull(http, "http");

        this.nativeAccessTokens = Objects.requireNonNull(nativeAccessTokens, "nativeAccessTokens");
    }

    public AccountBrokerResponse exchange(PhoneAccountBrokerTokenExchangeRequest request) {

        Objects.requireNonNull(request, "request");

        Map<String, String> headers = new LinkedHashMap<>();

        headers.put("Accept", "application/json");

        headers.put("Content-Type", "application/json");

        headers.put(
                "Authorization",
                "Bearer " + required(nativeAccessTokens.get(), "nativeAccessToken")
        );

        PlatformResponse response = http.execute(new PlatformRequest(
                "POST",
                config.resolveAccountPath(TOKEN_EXCHANGE_PATH),
                headers,
                body(request),
                MAX_RESPONSE_BODY_BYTES
        ));
        // Only exactly 200 is accepted; 201 or 204 also fail here.
        if (response.statusCode() != 200) {

            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TOKEN_EXCHANGE_FAILED",
                    "Phone Account Broker token exchange failed with HTTP " + response.statusCode()
            );
        }

        // The client_id in the response must equal the configured client id.
        return parse(response.body(), request, config.clientId());
    }

    private static AccountBrokerResponse parse(
            String json,
            PhoneAccountBrokerTokenExchangeRequest request,
            String expectedClientId
    ) {

        try {

            requireResponseKeys(json);
            // Each binding must match exactly; a wrong request_nonce means the response does not
            // belong to this request.
            if (!"urn:ietf:params:oauth:token-type:access_token".equals(
                    PlatformJson.requiredString(json, "issued_token_type")
            )
                    || !"Bearer".equals(PlatformJson.requiredString(json, "token_type"))
                    || !request.nonce().equals(PlatformJson.requiredString(json, "request_nonce"))
                    || !expectedClientId.equals(PlatformJson.requiredString(json, "client_id"))
                    || !request.appId().equals(PlatformJson.requiredString(json, "app_id"))
                    || !request.installationId().equals(PlatformJson.requiredString(json, "installation_id"))) {

                throw new IllegalArgumentException("token exchange response binding mismatch");
            }

            // Both scope forms must match the request exactly and contain no duplicates.
            List<String> scopeValues = PlatformJson.stringArray(json, "scopes");
            // Comparing list and set sizes detects duplicates: ["a","a"] gives size 2 against 1
            // and fails.
            Set<String> scopes = new LinkedHashSet<>(scopeValues);

            // The space-separated scope is trimmed and split on runs of whitespace, so " read
            // write " becomes {read, write}.
            Set<String> scopeFromValue = new LinkedHashSet<>(Arrays.asList(
                    PlatformJson.requiredString(json, "scope").trim().split("\\s+")
            ));
            // Set equality ignores order: scopes ["b","a"] with scope "a b" matches a request for
            // {a, b}.
            if (scopeValues.size() != scopes.size()
                    || scopes.size() != scopeFromValue.size()
                    || !scopes.equals(request.scopes())
                    || !scopeFromValue.equals(request.scopes())) {

                throw new IllegalArgumentException("token exchange scope mismatch");
            }

            long expiresIn = PlatformJson.requiredLong(json, "expires_in");
            // expires_in is only range-checked (1 to 300 seconds); the stored expiry comes from
            // expires_at.
            if (expiresIn < 1L || expiresIn > 300L) {

                throw new IllegalArgumentException("token exchange expires_in is invalid");
            }

            // expires_at must be an ISO-8601 instant; a parse error is a runtime exception and is
            // wrapped below.
            long expiresAt = Instant.parse(PlatformJson.requiredString(json, "expires_at")).toEpochMilli();
            return new AccountBrokerResponse(
                    PlatformJson.requiredString(json, "response_id"),
                    PlatformJson.requiredString(json, "access_token"),
                    expiresAt,
                    PlatformJson.requiredString(json, "subject"),
                    PlatformJson.requiredString(json, "account_id"),
                    PlatformJson.requiredString(json, "product_id"),
                    PlatformJson.requiredString(json, "source_account_session_id"),
                    PlatformJson.requiredString(json, "token_id"),
                    PlatformJson.requiredString(json, "audience"),
                    PlatformJson.requiredString(json, "app_id"),
                    PlatformJson.requiredString(json, "client_id"),
                    scopes,
                    PlatformJson.requiredString(json, "request_nonce")
            );
        } catch (RuntimeException exception) {

            // An AccountBrokerException passes through unchanged; any other runtime exception is
            // wrapped with it as cause.
            if (exception instanceof AccountBrokerException) {

                throw exception;
            }

            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TOKEN_EXCHANGE_RESPONSE_INVALID",
                    "Phone Account Broker token exchange response is invalid",
                    exception
            );
        }
    }

    /**
     * Builds the JSON by hand in a fixed key order, escaping each value through
     * PlatformJson.escape.
     */
    private static String body(PhoneAccountBrokerTokenExchangeRequest request) {

        return "{"
                + "\"app_id\":\"" + esc(request.appId()) + "\","
                + "\"installation_id\":\"" + esc(request.installationId()) + "\","
                + "\"nonce\":\"" + esc(request.nonce()) + "\","
                + "\"scopes\":" + stringArray(request.scopes())
                + "}";
    }

    private static void requireResponseKeys(String json) {

        List<String> keys = PlatformJson.objectKeys(json);
        // The size check short-circuits before the containment and allowed-key checks.
        if (keys.size() < REQUIRED_RESPONSE_KEYS.size()
                || !keys.containsAll(REQUIRED_RESPONSE_KEYS)
                || keys.stream().anyMatch(key -> !ALLOWED_RESPONSE_KEYS.contains(key))) {

            throw new IllegalArgumentException("token exchange response fields are invalid");
        }
    }

    private static String required(String value, String name) {

        if (value == null || value.trim().isEmpty()) {

            throw new IllegalStateException(name + " is required");
        }

        // The trimmed value is returned, so surrounding whitespace never reaches the Authorization
        // header.
        return value.trim();
    }

    private static String esc(String value) {

        return PlatformJson.escape(value);
    }

    /**
     * Keeps the set's iteration order; an empty set gives "[]".
     */
    private static String stringArray(Set<String> values) {

        StringBuilder builder = new StringBuilder("[");

        boolean first = true;
        for (String value : values) {
            if (!first) {

                builder.append(',');
            }

            builder.append('"').append(esc(value)).append('"');

            first = false;
        }

        return builder.append(']').toString();
    }
}
