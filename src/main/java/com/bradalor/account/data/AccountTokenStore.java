package com.bradalor.account.data;

import com.platform.sdk.auth.NativeAccountTokenPair;
import com.platform.sdk.core.PlatformSecureStore;

/**
 * Persists native-account tokens through the SDK's {@link PlatformSecureStore}; a thin typed layer
 * over the secure store, wired up by {@link AccountSdk}.
 */
public final class AccountTokenStore {

    private static final String KEY_ACCESS = "native_access_token";
    private static final String KEY_REFRESH = "native_refresh_token";
    private static final String KEY_EXPIRES_AT = "native_expires_at";
    private static final String KEY_ACCOUNT_ID = "native_account_id";
    private static final String KEY_ENDPOINT_ID = "native_endpoint_id";

    private final PlatformSecureStore store;

    public AccountTokenStore(PlatformSecureStore store) {
        this.store = store;
    }

    /** Persists a fresh token pair plus the account/endpoint identifiers. */
    public synchronized void save(NativeAccountTokenPair tokens, String accountId, String endpointId) {
        store.write(KEY_ACCESS, tokens.accessToken());
        store.write(KEY_REFRESH, tokens.refreshToken());
        // expiresIn is in seconds, and the long multiply avoids int overflow. Example: expiresIn
        // 3600 at now 1,000,000 gives 4,600,000.
        long expiresAt = System.currentTimeMillis() + tokens.expiresIn() * 1000L;
        store.write(KEY_EXPIRES_AT, Long.toString(expiresAt));
        // A null id leaves the previously stored value in place, so a save without an account id
        // keeps the old one.
        if (accountId != null) store.write(KEY_ACCOUNT_ID, accountId);
        if (endpointId != null) store.write(KEY_ENDPOINT_ID, endpointId);
    }

    public synchronized String accessToken() {
        return store.read(KEY_ACCESS);
    }

    public synchronized String refreshToken() {
        return store.read(KEY_REFRESH);
    }

    public synchronized String accountId() {
        return store.read(KEY_ACCOUNT_ID);
    }

    public synchronized String endpointId() {
        return store.read(KEY_ENDPOINT_ID);
    }

    public synchronized boolean isLoggedIn() {
        String token = store.read(KEY_ACCESS);
        return token != null && !token.isEmpty();
    }

    /**
     * Epoch-millis at which the current access token expires, derived from {@link #save} (now +
     * expires_in). Returns 0 when unknown or unparsable.
     */
    public synchronized long expiresAtEpochMillis() {
        String raw = store.read(KEY_EXPIRES_AT);
        // 0 means unknown. Callers test for 0 rather than comparing it with the clock.
        if (raw == null || raw.isEmpty()) return 0L;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Clears all persisted credentials. */
    public synchronized void clear() {
        // Removes all five keys that save writes.
        store.delete(KEY_ACCESS);
        store.delete(KEY_REFRESH);
        store.delete(KEY_EXPIRES_AT);
        store.delete(KEY_ACCOUNT_ID);
        store.delete(KEY_ENDPOINT_ID);
    }
}
