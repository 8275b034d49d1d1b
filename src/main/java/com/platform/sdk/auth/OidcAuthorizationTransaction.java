/*
 * Pairs an authorization request with its creation time and a consumed flag, which is the one
 * mutable field. The coordinator saves it in the store in begin and sets consumed in
 * consumeCallback. restore rebuilds a transaction from persisted values.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSdkConfig;

import java.net.URI;

public final class OidcAuthorizationTransaction {
    private final OidcAuthorizationRequest authorizationRequest;
    private final long createdAtEpochMillis;
    private boolean consumed;

    OidcAuthorizationTransaction(OidcAuthorizationRequest authorizationRequest, long createdAtEpochMillis) {
        this.authorizationRequest = authorizationRequest;
        this.createdAtEpochMillis = createdAtEpochMillis;
    }

    public OidcAuthorizationRequest authorizationRequest() {
        return authorizationRequest;
    }

    public String state() {
        return authorizationRequest.state();
    }

    public String nonce() {
        return authorizationRequest.nonce();
    }

    public PkceChallenge pkce() {
        return authorizationRequest.pkce();
    }

    public URI redirectUri() {
        return authorizationRequest.redirectUri();
    }

    public long createdAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public boolean consumed() {
        return consumed;
    }

    /**
     * Package-private and one-way: nothing here sets the flag back to false.
     */
    void consume() {
        consumed = true;
    }

    /**
     * Goes through OidcAuthorizationRequest.create, so a restored transaction is checked again
     * against the current config and gets a freshly built authorization URI. The PKCE challenge is
     * recomputed from the verifier by PkceChallenge.fromVerifier.
     */
    public static OidcAuthorizationTransaction restore(PlatformSdkConfig config, URI redirectUri, String state, String nonce,
                                                       String verifier, long createdAtEpochMillis, boolean consumed) {
        OidcAuthorizationTransaction transaction = new OidcAuthorizationTransaction(
                OidcAuthorizationRequest.create(config, redirectUri, state, nonce, PkceChallenge.fromVerifier(verifier)),
                createdAtEpochMillis
        );
        if (consumed) {
            transaction.consume();
        }
        return transaction;
    }
}
