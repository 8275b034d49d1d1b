/*
 * Reads the access token from a TokenStore on every call, with no caching or refresh. A missing
 * token set raises AUTH_SESSION_REQUIRED, an expired one raises OIDC_REFRESH_REQUIRED, and only a
 * live set yields its token. Expiry uses TokenSet.isExpired with the injected clock, so no leeway
 * applies.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformAccessTokenProvider;

import java.util.Objects;
import java.util.function.LongSupplier;

public final class TokenStoreAccessTokenProvider implements PlatformAccessTokenProvider {
    private final TokenStore tokenStore;
    private final LongSupplier clock;

    public TokenStoreAccessTokenProvider(TokenStore tokenStore, LongSupplier clock) {
        this.tokenStore = Objects.requireNonNull(tokenStore, "tokenStore");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public String accessToken() {
        TokenSet tokens = tokenStore.load();
        if (tokens == null) {
            throw new OidcException(0, "AUTH_SESSION_REQUIRED", "no active OIDC session");
        }
        if (tokens.isExpired(clock.getAsLong())) {
            throw new OidcException(0, "OIDC_REFRESH_REQUIRED", "access token must be refreshed");
        }
        return tokens.accessToken();
    }
}
