/*
 * Carries what a token exchange needs once a callback is accepted: the authorization code, the
 * PKCE verifier, the nonce to match in the ID token and the redirect URI, all stored unchecked.
 */
package com.platform.sdk.auth;

import java.net.URI;

public final class OidcAuthorizationCode {
    private final String code;
    private final String verifier;
    private final String nonce;
    private final URI redirectUri;

    OidcAuthorizationCode(String code, String verifier, String nonce, URI redirectUri) {
        this.code = code;
        this.verifier = verifier;
        this.nonce = nonce;
        this.redirectUri = redirectUri;
    }

    public String code() {
        return code;
    }

    public String verifier() {
        return verifier;
    }

    public String nonce() {
        return nonce;
    }

    public URI redirectUri() {
        return redirectUri;
    }
}
