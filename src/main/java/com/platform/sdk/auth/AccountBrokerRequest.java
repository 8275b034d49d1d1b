/*
 * Data handed to the broker transport for one exchange: the caller, its registration, an
 * installation id, the normalized scopes and a nonce. Product, client, app and audience are read
 * through from the registration rather than stored. The constructor is package-private, so only
 * auth package code builds requests.
 */
package com.platform.sdk.auth;

import java.util.Set;

public final class AccountBrokerRequest {
    private final AccountBrokerCallerIdentity caller;
    private final AccountBrokerAppRegistration registration;
    private final String installationId;
    private final Set<String> scopes;
    private final String nonce;

    AccountBrokerRequest(AccountBrokerCallerIdentity caller, AccountBrokerAppRegistration registration,
                String installationId,
            Set<String> scopes, String nonce) {
        this.caller = caller;
        this.registration = registration;
        // The installation id and nonce are trimmed and must be 1 to 256 characters. Caller,
        // registration and scopes are not checked here; AccountBrokerClient passes already
        // validated values.
        this.installationId = required(installationId, "installationId");
        this.scopes = scopes;
        this.nonce = required(nonce, "nonce");
    }

    public AccountBrokerCallerIdentity caller() {
        return caller;
    }

    public String productId() {
        return registration.productId();
    }

    public String clientId() {
        return registration.clientId();
    }

    public String appId() {
        return registration.appId();
    }

    public String installationId() { return installationId; }

    public String resourceAudience() {
        return registration.resourceAudience();
    }

    public Set<String> scopes() {
        return scopes;
    }

    public String nonce() {
        return nonce;
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty() || value.trim().length() > 256) {
            throw new IllegalArgumentException(name + " is required and must not exceed 256 characters");
        }
        return value.trim();
    }
}
