/*
 * Receives saved tokens, or the error, from completing or refreshing a session.
 */
package com.platform.sdk.auth;

public interface OidcSessionCallback {
    void onSuccess(TokenSet tokens);

    void onError(RuntimeException exception);
}
