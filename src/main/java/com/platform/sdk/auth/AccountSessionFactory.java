/*
 * Opens an account session. It validates the caller and scopes, reports that login is required
 * when the broker is unavailable, and otherwise delegates to AccountBrokerClient.acquire.
 */
package com.platform.sdk.auth;

import java.util.Set;

public final class AccountSessionFactory {
    private final AccountBrokerPolicy policy;
    private final AccountBrokerClient broker;

    public AccountSessionFactory(AccountBrokerPolicy policy, AccountBrokerClient broker) {
        this.policy = policy;
        this.broker = broker;
    }

    public AccountAccessSession open(AccountBrokerCallerIdentity caller, String installationId, Set<String> requestedScopes) {
        // Runs before the availability check, so an unregistered caller gets a registration error
        // even when the broker is down; acquire repeats both checks on these normalized scopes.
        Set<String> scopes = policy.requireRegistration(caller).requireScopes(requestedScopes);
        if (!broker.isAvailable()) {
            throw new AccountBrokerException("ACCOUNT_LOGIN_REQUIRED",
                    "system Account Broker is unavailable; open the Account App native login");
        }
        return broker.acquire(caller, installationId, scopes);
    }
}
