package com.platform.sdk.phone.runtime;

import com.platform.sdk.auth.AccountAccessSession;

/**
 * Provides an SDK account session.
 */
public interface PhoneAccountSessionProvider {
    /**
     * The Android provider blocks here and throws AccountBrokerException on failure.
     */
    AccountAccessSession acquire();
}
