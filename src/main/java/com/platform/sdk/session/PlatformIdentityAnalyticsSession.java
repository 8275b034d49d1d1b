/*
 * Holds an already-checked account token and a consent snapshot alongside an AnalyticsClient. The
 * start method turns analytics on only when consent grants it, opens the app session with the
 * token and queues the account-binding event. After that, flush and flushAsync hand off to the
 * client, and signOut queues the account-clearing event. Nothing here enforces calling start
 * before the other methods.
 */
package com.platform.sdk.session;

import com.platform.sdk.analytics.AnalyticsClient;
import com.platform.sdk.analytics.AnalyticsSession;
import com.platform.sdk.analytics.AnalyticsSessionTransport;
import com.platform.sdk.analytics.FlushResult;
import com.platform.sdk.analytics.TrackResult;
import com.platform.sdk.auth.AccountAccessSession;
import com.platform.sdk.consent.ConsentSnapshot;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Analytics-only consumer session. */
public final class PlatformIdentityAnalyticsSession {
    private final AccountAccessSession account;
    private final ConsentSnapshot consent;
    private final AnalyticsClient analytics;
    private final AnalyticsSessionTransport sessionTransport;

    /**
     * Package-private, so sessions are made by the factory in the same package; each of the four
     * arguments is null-checked and held for the session's life.
     */
    PlatformIdentityAnalyticsSession(
        AccountAccessSession account, ConsentSnapshot consent, AnalyticsClient analytics,
        AnalyticsSessionTransport sessionTransport
    ) {
        this.account = Objects.requireNonNull(account, "account");
        this.consent = Objects.requireNonNull(consent, "consent");
        this.analytics = Objects.requireNonNull(analytics, "analytics");
        this.sessionTransport = Objects.requireNonNull(sessionTransport, "sessionTransport");
    }

    /** Enables analytics from canonical Consent and opens the app session with the account token. */
    public AnalyticsSession start(String endpointId) {
        if (!consent.analyticsGranted()) {
            // Consent is switched off before throwing, so a client left granted by an earlier
            // start does not keep collecting.
            analytics.setAnalyticsConsent(false);
            throw new IllegalStateException("canonical Analytics Consent is required");
        }
        analytics.setEndpointId(endpointId);
        analytics.setAnalyticsConsent(true);
        // The authorization value is built from the account token; a token "abc" gives "Bearer
        // abc".
        final AnalyticsSession session = analytics.openSession(sessionTransport, "Bearer " + account.accessToken());
        // If the account binding event cannot be queued, withdraw consent and stop.
        if (!analytics.bindAccountSession(endpointId, Collections.emptyMap()).queued()) {
            analytics.setAnalyticsConsent(false);
            throw new IllegalStateException("login_success is not enabled by the tracking plan");
        }
        return session;
    }

    public CompletableFuture<FlushResult> flushAsync() { return analytics.flushAsync(); }
    public FlushResult flush() { return analytics.flush(); }
    /**
     * This exposes the shared client, so callers can change its consent or endpoint outside start.
     */
    public AnalyticsClient analytics() { return analytics; }
    public String accountId() { return account.accountId(); }
    public String tokenAudience() { return account.audience(); }

    /** Clears the account binding for the given endpoint. */
    public TrackResult signOut(String endpointId) {
        // The clear is queued with the reason "logout" and no extra properties, and its
        // TrackResult is returned so the caller can see whether it was queued.
        return analytics.clearAccountSession("logout", Collections.emptyMap());
    }
}
