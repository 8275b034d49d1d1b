/*
 * Keeps a replay fence for Broker responses in a secure store. Each claim records SHA-256 digests
 * of a response id and a token id with an expiry, and a new pair is accepted only if neither
 * digest is held by an unexpired claim. Every call reads the whole list from one key, drops
 * expired claims, checks, appends and writes the whole list back under the object's monitor. The
 * stored value is newline-separated lines of responseDigest.tokenDigest.expiry, and any line off
 * that shape fails the call with ACCOUNT_BROKER_REPLAY_STATE_INVALID.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSecureStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/** Stores only response/token binding digests in a bounded TTL-aware replay fence. */
public final class SecureStoreAccountBrokerReplayStore implements AccountBrokerReplayStore {
    private final PlatformSecureStore store;
    private final String key;
    private final int capacity;

    public SecureStoreAccountBrokerReplayStore(PlatformSecureStore store, String key, int capacity) {
        if (store == null) throw new IllegalArgumentException("store is required");
        if (key == null || key.trim().isEmpty()) throw new IllegalArgumentException("key is required");
        if (capacity < 16) throw new IllegalArgumentException("capacity must be at least 16");
        this.store = store;
        this.key = key.trim();
        this.capacity = capacity;
    }

    @Override
    public synchronized boolean claimIfBothNew(String responseId, String tokenId,
            long activeUntilEpochMillis, long nowEpochMillis) {
        // The expiry must lie strictly after now, so a claim never enters the list already
        // expired.
        if (nowEpochMillis < 0 || activeUntilEpochMillis <= nowEpochMillis) {
            throw new IllegalArgumentException("active replay lifetime is required");
        }
        String responseHash = digest(responseId, "responseId");
        String tokenHash = digest(tokenId, "tokenId");
        Deque<ReplayClaim> claims = read();
        // Pruning comes before both the duplicate and capacity checks, so an expired claim neither
        // blocks reuse of its ids nor counts against capacity; a claim expiring exactly at now is
        // removed.
        claims.removeIf(claim -> claim.expiresAtEpochMillis <= nowEpochMillis);
        for (ReplayClaim claim : claims) {
            // A match on either digest is enough to refuse. A reused token id with a new response
            // id, or the reverse, returns false, and the stored value stays as it was, expired
            // entries included.
            if (claim.responseDigest.equals(responseHash)
                    || claim.tokenDigest.equals(tokenHash)) {
                return false;
            }
        }
        // Only live claims count: with capacity 16 and 16 live claims, the next new pair throws
        // instead of evicting the oldest fence.
        if (claims.size() >= capacity) {
            throw new AccountBrokerException("ACCOUNT_BROKER_REPLAY_CAPACITY_EXHAUSTED",
                    "active Broker replay fences exceed configured capacity");
        }
        claims.addLast(new ReplayClaim(responseHash, tokenHash, activeUntilEpochMillis));
        // The full pruned list plus the new claim replaces the stored value, which is how expired
        // entries leave storage.
        StringBuilder value = new StringBuilder();
        for (ReplayClaim claim : claims) {
            if (value.length() > 0) value.append('\n');
            value.append(claim.responseDigest).append('.').append(claim.tokenDigest)
                    .append('.').append(claim.expiresAtEpochMillis);
        }
        store.write(key, value.toString());
        return true;
    }

    private Deque<ReplayClaim> read() {
        Deque<ReplayClaim> claims = new ArrayDeque<>();
        String value = store.read(key);
        // Null means nothing stored yet and gives an empty list. An empty string counts as
        // corrupt, since every write here includes at least one claim.
        if (value == null) return claims;
        if (value.isEmpty()) throw invalidState();
        for (String line : value.split("\n")) {
            String[] parts = line.split("\\.", -1);
            // 43 characters is the length of a 32-byte SHA-256 digest in unpadded URL-safe Base64,
            // as produced by digest. The -1 split limit keeps empty trailing parts, so "a.b."
            // yields three parts and then fails on the number.
            if (parts.length != 3 || !parts[0].matches("^[A-Za-z0-9_-]{43}$")
                    || !parts[1].matches("^[A-Za-z0-9_-]{43}$")) {
                throw invalidState();
            }
            long expiresAt;
            try {
                expiresAt = Long.parseLong(parts[2]);
            } catch (NumberFormatException error) {
                throw invalidState();
            }
            if (expiresAt <= 0) throw invalidState();
            claims.add(new ReplayClaim(parts[0], parts[1], expiresAt));
        }
        return claims;
    }

    private static AccountBrokerException invalidState() {
        return new AccountBrokerException("ACCOUNT_BROKER_REPLAY_STATE_INVALID",
                "broker replay state is invalid");
    }

    private static String digest(String value, String field) {
        // Blank ids are rejected, yet the digest covers the untrimmed value, so "abc" and " abc"
        // produce different digests.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // URL-safe unpadded Base64 contains neither '.' nor newline, so digests never clash
            // with the separators of the stored format.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    private static final class ReplayClaim {
        private final String responseDigest;
        private final String tokenDigest;
        private final long expiresAtEpochMillis;

        private ReplayClaim(String responseDigest, String tokenDigest, long expiresAtEpochMillis) {
            this.responseDigest = responseDigest;
            this.tokenDigest = tokenDigest;
            this.expiresAtEpochMillis = expiresAtEpochMillis;
        }
    }
}
