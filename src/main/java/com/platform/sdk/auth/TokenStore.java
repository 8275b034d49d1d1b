/*
 * Persistence contract for a single TokenSet; TokenStoreAccessTokenProvider treats a null load as
 * having no session.
 */
package com.platform.sdk.auth;

public interface TokenStore {
    TokenSet load();
    void save(TokenSet tokens);
    void clear();
}
