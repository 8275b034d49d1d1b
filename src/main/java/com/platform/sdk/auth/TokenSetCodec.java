package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformBase64Url;

public final class TokenSetCodec {
    private TokenSetCodec() {}

    /**
     * Twelve dot-separated fields in constructor order; base64url text has no '.', and the expiry
     * is a plain decimal number.
     */
    public static String encode(TokenSet tokens) {
        return part(tokens.accessToken()) + "."
                + part(tokens.refreshToken()) + "."
                + part(tokens.idToken()) + "."
                + part(tokens.tokenType()) + "."
                + part(tokens.scope()) + "."
                + tokens.expiresAtEpochMillis() + "."
                + part(tokens.subject()) + "."
                + part(tokens.accountId()) + "."
                + part(tokens.productId()) + "."
                + part(tokens.appId()) + "."
                + part(tokens.accountSessionId()) + "."
                + part(tokens.tokenId());
    }

    public static TokenSet decode(String record) {
        // A null record means nothing stored; any other malformed input throws.
        if (record == null) return null;
        // Limit -1 keeps trailing empty fields so the count check sees all twelve.
        String[] p = record.split("\\.", -1);
        if (p.length != 12) throw new OidcException(0, "INVALID_TOKEN_STORAGE", "token record is invalid");
        try {
            return new TokenSet(unpart(p[0]), unpart(p[1]), unpart(p[2]), unpart(p[3]),
                    unpart(p[4]), Long.parseLong(p[5]), unpart(p[6]),
                    unpart(p[7]), unpart(p[8]), unpart(p[9]), unpart(p[10]), unpart(p[11]));
        } catch (RuntimeException error) {
            throw new OidcException(0, "INVALID_TOKEN_STORAGE", "token record is invalid");
        }
    }

    private static String part(String value) {
        return PlatformBase64Url.encodeUtf8(value);
    }

    private static String unpart(String value) {
        return PlatformBase64Url.decodeUtf8(value);
    }
}
