/*
 * Builds the authorization URI for the code flow with PKCE and keeps the state, nonce, PKCE
 * challenge and redirect URI that produced it. create checks the product and client ids through
 * PlatformProductId and PlatformClientId and rejects a blank state or nonce before any encoding.
 * It then appends the query to the configured endpoint.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformClientId;
import com.platform.sdk.core.PlatformProductId;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.net.URI;

public final class OidcAuthorizationRequest {
    private final URI uri;
    private final URI redirectUri;
    private final String state;
    private final String nonce;
    private final PkceChallenge pkce;

    /**
     * Private, so instances come only from create, and every stored request has passed its checks.
     */
    private OidcAuthorizationRequest(URI uri, URI redirectUri, String state, String nonce, PkceChallenge pkce) {
        this.uri = uri;
        this.redirectUri = redirectUri;
        this.state = state;
        this.nonce = nonce;
        this.pkce = pkce;
    }

    public static OidcAuthorizationRequest create(PlatformSdkConfig config, URI redirectUri, String state, String nonce,
                                                  PkceChallenge pkce) {
        PlatformProductId.requireValid(config.productId());
        PlatformClientId.requireAllowedForProduct(config.productId(), config.clientId());
        // A blank state or nonce throws IllegalArgumentException here, not OidcException.
        requireNonBlank(state, "state");
        requireNonBlank(nonce, "nonce");
        // Parameters always appear in this fixed order, each value form-encoded. The scope is a
        // constant asking for openid, profile and offline_access.
        String query = "response_type=code"
                + "&client_id=" + enc(config.clientId())
                + "&redirect_uri=" + enc(redirectUri.toString())
                + "&scope=" + enc("openid profile offline_access")
                + "&state=" + enc(state)
                + "&nonce=" + enc(nonce)
                + "&code_challenge=" + enc(pkce.challenge())
                + "&code_challenge_method=" + enc(pkce.method());
        // The query is appended to the configured authorization endpoint, after its own query if
        // it has one.
        URI endpoint = config.oidcProviderMetadata().authorizationEndpoint();
        URI uri = URI.create(endpoint + (endpoint.getRawQuery() == null ? "?" : "&") + query);
        // The redirect URI is kept as given rather than in its encoded form, so the coordinator
        // can compare it with the callback.
        return new OidcAuthorizationRequest(uri, redirectUri, state, nonce, pkce);
    }

    public URI uri() {
        return uri;
    }

    public URI redirectUri() {
        return redirectUri;
    }

    public String state() {
        return state;
    }

    public String nonce() {
        return nonce;
    }

    public PkceChallenge pkce() {
        return pkce;
    }

    private static String enc(String value) {
        return PlatformUrlEncoding.formComponent(value);
    }

    private static void requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
    }
}
