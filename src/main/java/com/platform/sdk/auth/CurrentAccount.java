/*
 * Snapshot of the signed-in account's account, product, client and session ids plus a lifecycle
 * status, constructible only within the auth package. The ids are stored as given and may be null.
 */
package com.platform.sdk.auth;

/**
 * Read-only current Account identity surface.
 */
public final class CurrentAccount {
    private final String accountId;
    private final String productId;
    private final String clientId;
    private final String sessionId;
    private final String lifecycleStatus;

    CurrentAccount(String accountId, String productId, String clientId, String sessionId, String lifecycleStatus) {
        this.accountId = accountId;
        this.productId = productId;
        this.clientId = clientId;
        this.sessionId = sessionId;
        // A null status becomes "", so lifecycleStatus() never returns null.
        this.lifecycleStatus = lifecycleStatus == null ? "" : lifecycleStatus;
    }

    public String accountId() {
        return accountId;
    }

    public String productId() {
        return productId;
    }

    public String clientId() {
        return clientId;
    }

    public String sessionId() {
        return sessionId;
    }

    public String lifecycleStatus() {
        return lifecycleStatus;
    }
}
