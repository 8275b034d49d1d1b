package com.bradalor.account.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Local nickname cache, keyed by account id and backed by SharedPreferences. Written by
 * {@link AccountRepository#updateNickname}.
 */
public final class LocalProfileStore {

    private static final String PREFS_NAME = "account_local_profile";
    private static final String KEY_NICKNAME_PREFIX = "nickname_";

    private final SharedPreferences prefs;

    private LocalProfileStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LocalProfileStore get(Context context) {
        // Returns a new wrapper on every call. The platform caches SharedPreferences per name, so
        // this stays cheap.
        return new LocalProfileStore(context);
    }

    /** Persists (or overwrites) the nickname for {@code accountId}. No-op when either is empty. */
    public void saveNickname(String accountId, String nickname) {
        // An empty nickname is never stored, so clearing the name leaves the old cached value.
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(nickname)) {
            return;
        }
        // Example: account id "42" is stored under "nickname_42".
        prefs.edit().putString(KEY_NICKNAME_PREFIX + accountId, nickname).apply();
    }

    /** Cached nickname for {@code accountId}, or null when nothing is stored (or no account). */
    public String nickname(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        return prefs.getString(KEY_NICKNAME_PREFIX + accountId, null);
    }
}
