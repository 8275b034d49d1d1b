/*
 * Indexes broker app registrations by package name and resolves a caller to its registration.
 * Lookup uses only the caller's package. The registration then checks the certificate digest, so a
 * known package signed with an unregistered certificate still fails.
 */
package com.platform.sdk.auth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccountBrokerPolicy {
    private final Map<String, AccountBrokerAppRegistration> byPackage;

    /**
     * The list must be non-empty and package names unique. Names are trimmed but case-sensitive,
     * so "com.App" and "com.app" are both accepted.
     */
    public AccountBrokerPolicy(List<AccountBrokerAppRegistration> registrations) {
        if (registrations == null || registrations.isEmpty()) {
            throw new IllegalArgumentException("registrations are required");
        }
        Map<String, AccountBrokerAppRegistration> values = new LinkedHashMap<>();
        for (AccountBrokerAppRegistration registration : registrations) {
            if (values.put(registration.packageName(), registration) != null) {
                throw new IllegalArgumentException("duplicate broker package registration");
            }
        }
        this.byPackage = Collections.unmodifiableMap(values);
    }

    public AccountBrokerAppRegistration requireRegistration(AccountBrokerCallerIdentity caller) {
        AccountBrokerAppRegistration registration = byPackage.get(caller.packageName());
        if (registration == null) {
            throw new AccountBrokerException("ACCOUNT_BROKER_CALLER_NOT_REGISTERED",
                    "caller package is not registered");
        }
        registration.requireCaller(caller);
        return registration;
    }
}
