/*
 * Calls the client BFF through the shared HTTP client. Client configuration is fetched with plain
 * JSON headers and a query carrying the configured product and client ids. The current account is
 * fetched with a token-bearing header set and must return 2xx and echo the configured product and
 * client ids, otherwise OidcException is raised. Header choice depends on config: one exact
 * product/client/app combination gets account-bound headers, and every other combination gets
 * authenticated headers that also use the attestation provider.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.net.URI;
import java.util.Map;

public final class PlatformClientBffAuthClient {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient httpClient;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    public PlatformClientBffAuthClient(PlatformSdkConfig config, PlatformHttpClient httpClient,
            PlatformAccessTokenProvider accessTokens,
            PlatformAppAttestationProvider attestation) {
        this.config = config;
        this.httpClient = httpClient;
        this.accessTokens = accessTokens;
        this.attestation = attestation;
    }

    public PlatformResponse getClientConfig() {
        // Both ids are form-encoded before being joined, so an '&' or '=' inside an id cannot add
        // or split query parameters.
        String query = "?product_id=" + enc(config.productId())
                + "&client_id=" + enc(config.clientId());
        URI uri = config.resolveBffPath("mobile/v1/config" + query);
        return httpClient.execute(new PlatformRequest(
            "GET", uri, defaultHeaders(), ""));
    }

    public CurrentAccount getCurrentAccount() {
        URI uri = config.resolveBffPath("mobile/v1/me");
        PlatformResponse response = httpClient.execute(new PlatformRequest(
                "GET", uri, accountHeaders("account.current"), ""));
        // Any status outside 200–299 becomes an OidcException whose code embeds the status, e.g.
        // 404 gives BFF_ACCOUNT_HTTP_404, and the body is not parsed.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new OidcException(response.statusCode(),
                    "BFF_ACCOUNT_HTTP_" + response.statusCode(),
                    "current account request failed");
        }
        CurrentAccount account = new CurrentAccount(
                JsonSupport.requireString(response.body(), "account_id"),
                JsonSupport.requireString(response.body(), "product_id"),
                JsonSupport.requireString(response.body(), "client_id"),
                JsonSupport.requireString(response.body(), "session_id"),
                JsonSupport.stringField(response.body(),
                        "account_lifecycle_status"));
        // A well-formed account for another product or client is still rejected; the status is 0
        // because the HTTP call itself succeeded.
        if (!config.productId().equals(account.productId())
                || !config.clientId().equals(account.clientId())) {
            throw new OidcException(0, "BFF_ACCOUNT_CONTEXT_MISMATCH",
                    "current account product/client context mismatch");
        }
        return account;
    }

    private Map<String, String> defaultHeaders() {
        return PlatformRequestHeaders.json(config);
    }

    private Map<String, String> accountHeaders(String requestedAction) {
        // Only the exact triple phone / phone-android / phone-account-android takes the
        // account-bound path, which does not use the attestation provider. Any other
        // configuration, including product phone with a different app id, goes through
        // authenticated headers with attestation. The access token is fetched anew on each call.
        if ("phone".equals(config.productId())
                && "phone-android".equals(config.clientId())
                && "phone-account-android".equals(config.appId())) {
            return PlatformRequestHeaders.accountBoundJson(config,
                    accessTokens.accessToken(), requestedAction);
        }
        return PlatformRequestHeaders.authenticatedJson(config,
                accessTokens.accessToken(), attestation, requestedAction);
    }

    private static String enc(String v) {
        return PlatformUrlEncoding.formComponent(v);
    }
}
