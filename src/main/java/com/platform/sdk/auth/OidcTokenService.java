/*
 * Calls the token endpoint: exchange and refresh report through callbacks, while revoke runs
 * synchronously.
 */
package com.platform.sdk.auth;

public interface OidcTokenService {

    void exchange(OidcAuthorizationCode code, OidcTokenServiceCallback callback);

    void refresh(
            String refreshToken,
            String previousScope,
            OidcTokenServiceCallback callback
    );

    void revoke(String refreshToken);
}
