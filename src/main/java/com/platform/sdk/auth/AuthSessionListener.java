/*
 * Callback for token changes, which receive a TokenSet, and for sign-out.
 */
package com.platform.sdk.auth;

public interface AuthSessionListener {
    void onTokenChanged(TokenSet tokens);

    void onSignedOut();
}
