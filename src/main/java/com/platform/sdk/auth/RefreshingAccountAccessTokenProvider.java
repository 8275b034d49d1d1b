/*
 * Supplies Account access tokens from a session kept in memory. A new session is fetched through
 * the acquire supplier when none is held or when the held one is within the refresh leeway of its
 * expiry. The injected clock supplies "now", and accessToken is synchronized, so concurrent
 * callers share one cached session and wait on a single refresh.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformAccessTokenProvider;

import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class RefreshingAccountAccessTokenProvider implements PlatformAccessTokenProvider {
    /**
     * Thirty seconds; the constructor accepts any leeway from 0 up to but not including 300,000
     * ms.
     */
    public static final long DEFAULT_REFRESH_LEEWAY_MILLIS = 30_000L;

    private final Supplier<AccountAccessSession> acquire;
    private final LongSupplier clock;
    private final long refreshLeewayMillis;
    /**
     * Read and written only inside synchronized accessToken.
     */
    private AccountAccessSession current;

    public RefreshingAccountAccessTokenProvider(Supplier<AccountAccessSession> acquire,
            LongSupplier clock) {
        this(acquire, clock, DEFAULT_REFRESH_LEEWAY_MILLIS);
    }

    public RefreshingAccountAccessTokenProvider(Supplier<AccountAccessSession> acquire,
            LongSupplier clock, long refreshLeewayMillis) {
        this.acquire = Objects.requireNonNull(acquire, "acquire");
        this.clock = Objects.requireNonNull(clock, "clock");
        if (refreshLeewayMillis < 0 || refreshLeewayMillis >= 300_000L) {
            throw new IllegalArgumentException("refreshLeewayMillis is invalid");
        }
        this.refreshLeewayMillis = refreshLeewayMillis;
    }

    /**
     * Returns the current Account access Token. When no session is held or the
     * held one is inside the configured refresh leeway, a new session is
     * acquired first and kept in memory.
     */
    @Override
    public synchronized String accessToken() {
        long now = clock.getAsLong();
        // Refresh is due when remaining life is at or below the leeway: expiry 100,000, leeway
        // 30,000 and now 70,000 give 30,000 <= 30,000, so a new session is acquired.
        if (current == null
                || current.expiresAtEpochMillis() - now <= refreshLeewayMillis) {
            current = acquireValidSession(now);
        }
        return current.accessToken();
    }

    private AccountAccessSession acquireValidSession(long now) {
        AccountAccessSession acquired = Objects.requireNonNull(acquire.get(), "acquired session");
        // A fresh session is checked only for being unexpired, not for lying outside the leeway,
        // so one expiring within the leeway is returned and the next call acquires again. If
        // acquire throws or this check fails, current keeps its previous value.
        if (acquired.expiresAtEpochMillis() <= now) {
            throw new AccountBrokerException("ACCOUNT_ACCESS_TOKEN_EXPIRED",
                    "acquired Account access session is expired");
        }
        return acquired;
    }
}
