/*
 * Verifies RS256-signed OIDC ID tokens against RSA keys from the provider's JWKS endpoint, then
 * hands claim checks to OidcIdTokenClaims. verify splits the token and checks the header's alg,
 * kid and typ. It looks up the key by kid through a synchronized cache, checks the signature over
 * the first two segments, and only then validates claims at the injected clock's current time. The
 * kid-to-key map is shared across calls and replaced whole on each reload; it reloads when
 * expired, when empty, or once more when a kid is not found. Failures surface as OidcException
 * with code INVALID_ID_TOKEN or OIDC_JWKS_UNAVAILABLE.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformBase64Url;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class OidcJwksIdTokenVerifier implements OidcIdTokenVerifier {

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 milliseconds.
     */
    private static final long DEFAULT_CACHE_MILLIS = 60L * 60L * 1000L;

    private final PlatformHttpClient http;

    private final LongSupplier clock;

    private final long cacheMillis;

    /**
     * Read and replaced only inside the synchronized keyFor; a reload swaps in a new map instead
     * of editing this one.
     */
    private Map<String, PublicKey> cachedKeys = new LinkedHashMap<>();

    /**
     * Clock time at or after which the cache counts as stale; it starts at 0, and the empty map
     * forces a load on first use anyway.
     */
    private long cacheExpiresAt;

    public OidcJwksIdTokenVerifier(PlatformHttpClient http, LongSupplier clock) {
        this(http, clock, DEFAULT_CACHE_MILLIS);
    }

    /**
     * Lets a shorter cache lifetime be set; zero or a negative value is rejected, so every load
     * yields an expiry later than its load time (or Long.MAX_VALUE).
     */
    OidcJwksIdTokenVerifier(PlatformHttpClient http, LongSupplier clock, long cacheMillis) {

        this.http = Objects.requireNonNull(http, "http");

        this.clock = Objects.requireNonNull(clock, "clock");

        if (cacheMillis <= 0L) {

            throw new IllegalArgumentException("cacheMillis must be positive");
        }
        this.cacheMillis = cacheMillis;
    }

    @Override
    public VerifiedOidcIdentity verify(String idToken, PlatformSdkConfig config, String expectedNonce) {

        Objects.requireNonNull(config, "config");

        // Throws for a null or blank token and for anything that is not exactly three non-empty
        // dot-separated segments.
        String[] segments = split(idToken);

        String headerJson = decodeJson(segments[0], "header");

        // A missing alg comes back as null and fails the equals check, so only an explicit RS256
        // passes.
        requireEquals("RS256", PlatformJson.stringField(headerJson, "alg"), "alg");

        String keyId = requiredString(headerJson, "kid");

        // typ is optional; when present it must be JWT in any letter case.
        String type = PlatformJson.stringField(headerJson, "typ");

        if (type != null && !"JWT".equalsIgnoreCase(type)) {

            throw invalid("typ header is unsupported");
        }

        // This first lookup can still reload if the cache has expired or is empty.
        PublicKey key = keyFor(config, keyId, false);

        // Unknown kid: reload the key set once before giving up.
        if (key == null) {

            key = keyFor(config, keyId, true);
        }
        if (key == null) {

            throw invalid("id_token signing key was not found");
        }

        // The signature is checked before any claim is read, so claims from an unsigned or forged
        // payload are never trusted.
        verifySignature(segments, key);

        return OidcIdTokenClaims.validateClaims(idToken, config, expectedNonce, clock.getAsLong());
    }

    /**
     * Synchronized so only one thread reloads at a time and the map and its expiry are always read
     * and written together.
     */
    private synchronized PublicKey keyFor(
            PlatformSdkConfig config,
            String keyId,
            boolean forceFresh
    ) {

        long now = clock.getAsLong();

        // forceFresh bypasses the expiry, so every token carrying an unknown kid costs one extra
        // JWKS fetch.
        if (forceFresh || now >= cacheExpiresAt || cachedKeys.isEmpty()) {

            // If loadKeys throws, the previous map and expiry are left untouched.
            cachedKeys = loadKeys(config);

            // Saturates instead of overflowing: with now near Long.MAX_VALUE the expiry becomes
            // Long.MAX_VALUE rather than a negative time that would force a reload on every call.
            cacheExpiresAt = safeAdd(now, cacheMillis);
        }
        return cachedKeys.get(keyId);
    }

    private Map<String, PublicKey> loadKeys(PlatformSdkConfig config) {

        Map<String, String> headers = new LinkedHashMap<>();

        headers.put("Accept", "application/json");

        PlatformResponse response;

        try {

            response = http.execute(new PlatformRequest(
                    "GET",
                    config.oidcProviderMetadata().jwksEndpoint(),
                    headers,
                    ""
            ));
        } catch (RuntimeException exception) {

            throw unavailable("OIDC JWKS request failed", exception);
        }
        // Any status outside 200–299 rejects the whole key set.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {

            throw unavailable("OIDC JWKS endpoint returned HTTP " + response.statusCode(), null);
        }

        List<String> keyJson;

        try {

            // A body that is not JSON or lacks a keys array is reported as an unavailable key set,
            // not as a bad token.
            keyJson = PlatformJson.objectArray(response.body(), "keys");
        } catch (IllegalArgumentException exception) {

            throw unavailable("OIDC JWKS response is invalid", exception);
        }

        Map<String, PublicKey> result = new LinkedHashMap<>();

        for (String json : keyJson) {

            // Keys of another type, use or algorithm are skipped without error.
            if (!isSupportedSigningKey(json)) {

                continue;
            }

            // A supported key without kid fails the whole load with INVALID_ID_TOKEN.
            String keyId = requiredString(json, "kid");
            // A repeated kid rejects the whole set, because a lookup by kid would be ambiguous.
            if (result.containsKey(keyId)) {

                throw unavailable("OIDC JWKS contains a duplicate kid", null);
            }
            result.put(keyId, rsaPublicKey(json));
        }
        // Thrown also when keys exist but none is RSA for RS256 signing.
        if (result.isEmpty()) {

            throw unavailable("OIDC JWKS contains no supported signing keys", null);
        }
        return result;
    }

    /**
     * use and alg may be absent; only a present value that differs excludes the key.
     */
    private static boolean isSupportedSigningKey(String key) {

        if (!"RSA".equals(PlatformJson.stringField(key, "kty"))) {

            return false;
        }

        String use = PlatformJson.stringField(key, "use");
        if (use != null && !"sig".equals(use)) {

            return false;
        }

        String algorithm = PlatformJson.stringField(key, "alg");
        return algorithm == null || "RS256".equals(algorithm);
    }

    private static PublicKey rsaPublicKey(String key) {

        try {

            // Signum 1 reads the bytes as a positive magnitude, so a leading byte with its high
            // bit set does not turn the modulus negative.
            BigInteger modulus = unsigned(requiredBase64(key, "n"));

            BigInteger exponent = unsigned(requiredBase64(key, "e"));
            // Example: a 1024-bit modulus has bitLength 1024 and is rejected; a 2048-bit one
            // passes.
            if (modulus.bitLength() < 2048) {

                throw invalid("OIDC RSA signing key is too small");
            }
            // The exponent must be positive and odd: 65537 passes, 4 fails because bit 0 is clear.
            if (exponent.signum() <= 0 || !exponent.testBit(0)) {

                throw invalid("OIDC RSA exponent is invalid");
            }
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(modulus, exponent)
            );
        } catch (GeneralSecurityException exception) {

            throw unavailable("OIDC RSA signing key is invalid", exception);
        }
    }

    /**
     * Errors in the token's own bytes are INVALID_ID_TOKEN, while provider or key errors from the
     * security API are OIDC_JWKS_UNAVAILABLE.
     */
    private static void verifySignature(String[] segments, PublicKey key) {

        try {

            Signature signature = Signature.getInstance("SHA256withRSA");

            signature.initVerify(key);

            // The signed input is the header and payload segments exactly as received, joined by a
            // dot, so they must not be re-encoded.
            signature.update((segments[0] + '.' + segments[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(PlatformBase64Url.decode(segments[2]))) {

                throw invalid("id_token signature is invalid");
            }
        } catch (IllegalArgumentException exception) {

            // Reached when the signature segment is not valid base64url.
            throw invalid("id_token signature is invalid");
        } catch (GeneralSecurityException exception) {

            // Covers a missing SHA256withRSA provider, a rejected key, and similar security API
            // errors.
            throw unavailable("id_token signature could not be verified", exception);
        }
    }

    private static String[] split(String idToken) {

        if (idToken == null || idToken.trim().isEmpty()) {

            throw invalid("id_token is required");
        }

        // Limit -1 keeps trailing empty strings, so "a.b." yields three segments with an empty
        // last one and is rejected below instead of looking like two segments.
        String[] segments = idToken.split("\\.", -1);
        if (segments.length != 3 || segments[0].isEmpty() || segments[1].isEmpty() || segments[2].isEmpty()) {

            throw invalid("id_token must be a signed JWT");
        }
        return segments;
    }

    /**
     * Only base64url-decodes; whether the result is JSON is left to the PlatformJson calls that
     * read it.
     */
    private static String decodeJson(String segment, String name) {

        try {

            return new String(PlatformBase64Url.decode(segment), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {

            throw invalid("id_token " + name + " is invalid");
        }
    }

    private static byte[] requiredBase64(String json, String name) {

        try {

            return PlatformBase64Url.decode(requiredString(json, name));
        } catch (IllegalArgumentException exception) {

            throw invalid("OIDC JWK " + name + " is invalid");
        }
    }

    /**
     * Turns PlatformJson's IllegalArgumentException into INVALID_ID_TOKEN; this is used for both
     * token headers and JWK entries.
     */
    private static String requiredString(String json, String name) {

        try {

            return PlatformJson.requiredString(json, name);
        } catch (IllegalArgumentException exception) {

            throw invalid("missing or invalid " + name);
        }
    }

    private static BigInteger unsigned(byte[] value) {

        return new BigInteger(1, value);
    }

    private static long safeAdd(long left, long right) {

        try {

            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {

            return Long.MAX_VALUE;
        }
    }

    private static void requireEquals(String expected, String actual, String name) {

        if (!expected.equals(actual)) {

            throw invalid(name + " header is unsupported");
        }
    }

    /**
     * Status 0 is used for every exception this class creates.
     */
    private static OidcException invalid(String message) {

        return new OidcException(0, "INVALID_ID_TOKEN", message);
    }

    /**
     * The cause is attached only when one exists, because initCause can be called just once.
     */
    private static OidcException unavailable(String message, Throwable cause) {

        OidcException exception = new OidcException(0, "OIDC_JWKS_UNAVAILABLE", message);
        if (cause != null) {

            exception.initCause(cause);
        }
        return exception;
    }
}
