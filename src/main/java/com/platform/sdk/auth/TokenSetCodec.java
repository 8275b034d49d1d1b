/*
 * Serializes a TokenSet into one string of twelve dot-separated fields and parses it back. Each
 * text field is Base64URL-encoded from UTF-8, and the expiry is written as a decimal number. The
 * field order in encode must match the indexes in decode, and decode goes through the TokenSet
 * constructor, so a stored record passes the same checks as a new one.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformBase64Url;

public final class TokenSetCodec {
    private TokenSetCodec() {}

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
        // A null record returns null rather than throwing.
        if (record == null) return null;
        // The -1 limit keeps trailing empty fields, so a record ending in an empty field still
        // splits into twelve parts.
        String[] parts = record.split("\\.", -1);
        if (parts.length != 12) throw new OidcException(0, "INVALID_TOKEN_STORAGE", "token record is invalid");
        // A non-numeric expiry, a failed constructor check or any other RuntimeException becomes
        // the same INVALID_TOKEN_STORAGE error, without the cause attached.
        try {
            return new TokenSet(unpart(parts[0]), unpart(parts[1]), unpart(parts[2]), unpart(parts[3]),
                    unpart(parts[4]), Long.parseLong(parts[5]), unpart(parts[6]),
                    unpart(parts[7]), unpart(parts[8]), unpart(parts[9]), unpart(parts[10]), unpart(parts[11]));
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
