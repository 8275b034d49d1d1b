/*
 * Derives a PKCE pair from a verifier the caller supplies: fromVerifier hashes it once, and the
 * getters only read back the two final strings.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformBase64Url;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PKCE verifier with its S256 challenge: the unpadded base64url of the SHA-256 of the verifier's
 * ASCII bytes.
 */
public final class PkceChallenge {
    private final String verifier;
    private final String challenge;

    private PkceChallenge(String verifier, String challenge) {
        this.verifier = verifier;
        this.challenge = challenge;
    }

    public static PkceChallenge fromVerifier(String verifier) {
        try {
            // A null verifier throws NullPointerException here; a non-ASCII character is encoded
            // as the charset's replacement byte before hashing.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new PkceChallenge(verifier, PlatformBase64Url.encode(digest));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so callers get an unchecked exception
            // instead of a checked one.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public String verifier() {
        return verifier;
    }

    public String challenge() {
        return challenge;
    }

    /**
     * Always S256, the only method fromVerifier derives.
     */
    public String method() {
        return "S256";
    }
}
