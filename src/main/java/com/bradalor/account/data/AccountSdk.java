package com.bradalor.account.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.platform.sdk.auth.NativeAccountClient;
import com.platform.sdk.auth.NativeAccountEndpointContext;
import com.platform.sdk.auth.NativeTokenRefreshResult;
import com.platform.sdk.commerce.CommerceClient;
import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.runtime.android.AndroidKeystoreSecureStore;
import com.platform.sdk.runtime.android.OkHttpPlatformHttpClient;

import java.net.URI;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * Process-wide holder for the mobile SDK clients. Built once by {@link #init}; the commerce client's
 * access-token provider reads the live access token from {@link AccountTokenStore}.
 */
public final class AccountSdk {

    private static final String PLATFORM = "android";
    private static final String ENDPOINT_TYPE = "mobile_app";
    private static final String PREFS_INSTALLATION = "account_installation";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String SECURE_STORE_NAME = "account_secure_store";
    private static final String SECURE_KEY_ALIAS = "account_token_key";

    /**
     * Volatile so that get() on another thread sees a fully built instance after the
     * double-checked init.
     */
    private static volatile AccountSdk sInstance;

    private final Context appContext;
    private final NativeAccountClient account;
    private final CommerceClient commerce;
    private final AccountTokenStore tokenStore;
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;

    private AccountSdk(Context appContext, NativeAccountClient account, CommerceClient commerce,
                       AccountTokenStore tokenStore, PlatformSdkConfig config, PlatformHttpClient http) {
        this.appContext = appContext;
        this.account = account;
        this.commerce = commerce;
        this.tokenStore = tokenStore;
        this.config = config;
        this.http = http;
    }

    /** Application context for local stores (e.g. the nickname cache). */
    public Context appContext() {
        return appContext;
    }

    /** Builds the clients once. Safe to call repeatedly. */
    public static void init(Context context) {
        // Once built, later calls ignore their context argument.
        if (sInstance == null) {
            synchronized (AccountSdk.class) {
                if (sInstance == null) {
                    // Keeping the application context stops the process-wide instance from holding
                    // an Activity.
                    sInstance = build(context.getApplicationContext());
                }
            }
        }
    }

    public static AccountSdk get() {
        AccountSdk instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("AccountSdk.init(context) must be called first");
        }
        return instance;
    }

    public NativeAccountClient account() {
        return account;
    }

    public CommerceClient commerce() {
        return commerce;
    }

    public AccountTokenStore tokens() {
        return tokenStore;
    }

    public NativeAccountEndpointContext endpointContext() {
        // Builds a new context on every call from the fixed config.
        return NativeAccountEndpointContext.builder(config, ENDPOINT_TYPE, PLATFORM).build();
    }

    public PlatformSdkConfig config() {
        return config;
    }

    /**
     * Refreshes the native session using the stored refresh token, persisting the new tokens. Returns
     * true on a successful refresh, false when there is no refresh token or the refresh fails. A
     * server rejection clears the session; server errors, rate limits and other runtime failures
     * keep it for a later retry.
     */
    public synchronized boolean refreshSession() {
        String refreshToken = tokenStore.refreshToken();
        // Diagnostic log of the stored session state (no token values).
        long expiresAt = tokenStore.expiresAtEpochMillis();
        long now = System.currentTimeMillis();
        Log.i("AccountSdk", "refreshSession: begin hasRefreshToken="
                + (refreshToken != null && !refreshToken.isEmpty())
                + " refreshTokenLen=" + (refreshToken == null ? 0 : refreshToken.length())
                + " endpointId=" + tokenStore.endpointId()
                + " accessExpiresAt=" + expiresAt
                + " now=" + now
                + " accessExpiredForMs=" + (expiresAt == 0L ? -1L : (now - expiresAt)));
        if (refreshToken == null || refreshToken.isEmpty()) {
            Log.w("AccountSdk", "refreshSession: no refresh token stored -> cannot refresh, will require re-login");
            return false;
        }
        try {
            // The endpoint id may be null if none was ever stored.
            NativeTokenRefreshResult result = account.refresh(refreshToken, tokenStore.endpointId());
            if (result.tokens() != null) {
                tokenStore.save(result.tokens(), result.accountId(), result.endpointId());
                Log.i("AccountSdk", "refreshSession: success, tokens renewed newAccessLen="
                        + result.tokens().accessToken().length()
                        + " newRefreshLen=" + result.tokens().refreshToken().length()
                        + " expiresIn=" + result.tokens().expiresIn());
                return true;
            }
            // A reply with no tokens is treated like a rejection: the session is wiped.
            Log.w("AccountSdk", "refreshSession: server returned no tokens -> clearing session");
            tokenStore.clear();
            return false;
        } catch (PlatformSdkException e) {
            // A server error or rate limit says nothing of the refresh token: keep the session so a
            // later refresh can retry.
            if (e.statusCode() >= 500 || e.statusCode() == 429) {
                Log.w("AccountSdk", "refreshSession: server failed (status=" + e.statusCode()
                        + "), keeping session for retry", e);
                return false;
            }
            // The server rejected the refresh token: the session cannot be renewed.
            Log.w("AccountSdk", "refreshSession: refresh rejected by server -> clearing session"
                    + " status=" + e.statusCode() + " code=" + e.code() + " requestId=" + e.requestId()
                    + " message=" + e.getMessage(), e);
            tokenStore.clear();
            return false;
        } catch (RuntimeException e) {
            // Other failure (e.g. network): keep the session so a later refresh can retry.
            Log.w("AccountSdk", "refreshSession: refresh failed (network/other), keeping session for retry"
                    + " error=" + e.getClass().getName() + ": " + e.getMessage(), e);
            return false;
        }
    }

    public PlatformHttpClient http() {
        return http;
    }

    private static AccountSdk build(Context context) {
        // One HTTP client is shared by the account and commerce clients.
        PlatformHttpClient http = new OkHttpPlatformHttpClient(new OkHttpClient());

        // AndroidKeyStore-backed store: tokens persist encrypted across process restarts.
        AndroidKeystoreSecureStore secureStore =
                new AndroidKeystoreSecureStore(context, SECURE_STORE_NAME, SECURE_KEY_ALIAS);
        AccountTokenStore tokenStore = new AccountTokenStore(secureStore);

        PlatformSdkConfig config = PlatformSdkConfig.builder()
                .productId("phone")
                .clientId("phone-android")
                .appId("phone-account-android")
                .installationId(installationId(context))
                .bffBaseUrl(URI.create(AccountEnv.BFF_BASE_URL))
                .accountBaseUrl(URI.create(AccountEnv.ACCOUNT_API_BASE_URL))
                .issuerUrl(URI.create(AccountEnv.ISSUER_URL))
                .realtimeBaseUrl(URI.create(AccountEnv.REALTIME_BASE_URL))
                .build();

        // A method reference, so commerce reads the current token on each request and picks up
        // refreshes and clears without being rebuilt.
        PlatformAccessTokenProvider accessTokenProvider = tokenStore::accessToken;
        PlatformAppAttestationProvider attestation = PlatformAppAttestationProvider.NONE;

        NativeAccountClient account = new NativeAccountClient(config, http);
        CommerceClient commerce = new CommerceClient(config, http, accessTokenProvider, attestation);
        return new AccountSdk(context, account, commerce, tokenStore, config, http);
    }

    /** Installation id, generated once per install and persisted in shared preferences. */
    private static String installationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_INSTALLATION, Context.MODE_PRIVATE);
        String existing = prefs.getString(KEY_INSTALLATION_ID, null);
        // A stored id shorter than 8 characters is replaced. A generated id is "hmct-" plus 32 hex
        // digits, 37 characters in all.
        if (existing != null && existing.length() >= 8) {
            return existing;
        }
        String generated = "hmct-" + UUID.randomUUID().toString().replace("-", "");
        // apply() writes asynchronously. The value is returned right away and does not wait for
        // the write.
        prefs.edit().putString(KEY_INSTALLATION_ID, generated).apply();
        return generated;
    }
}
