package com.platform.sdk.auth;

/**
 * Token endpoint result as an {@link OidcTokenService} hands it on. The expiry is an absolute
 * epoch-millis instant; a null refresh token, ID token or scope means the field was not sent. No
 * field is validated here.
 */
public final class OidcTokenServiceResponse {
    private final String accessToken;
    private final long accessTokenExpiresAtEpochMillis;
    private final String refreshToken;
    private final String idToken;
    private final String tokenType;
    private final String scope;

    public OidcTokenServiceResponse(String accessToken, long accessTokenExpiresAtEpochMillis,
                                    String refreshToken, String idToken, String tokenType, String scope) {
        this.accessToken = accessToken;
        this.accessTokenExpiresAtEpochMillis = accessTokenExpiresAtEpochMillis;
        this.refreshToken = refreshToken;
        this.idToken = idToken;
        this.tokenType = tokenType;
        this.scope = scope;
    }

    public String accessToken() {
        return accessToken;
    }

    public long accessTokenExpiresAtEpochMillis() {
        return accessTokenExpiresAtEpochMillis;
    }

    public String refreshToken() {
        return refreshToken;
    }

    public String idToken() {
        return idToken;
    }

    public String tokenType() {
        return tokenType;
    }

    public String scope() {
        return scope;
    }
}
