/*
 * Identifies one broker-issued session by its session, token, account, product, app and client
 * ids. Every id is trimmed and must be 1 to 256 characters. AccountAccessSession and
 * AccountBrokerResponse build it and pass it to the transport's active check.
 */
package com.platform.sdk.auth;

public final class AccountSessionReference {
    private final String accountSessionId;
    private final String tokenId;
    private final String accountId;
    private final String productId;
    private final String appId;
    private final String clientId;

    public AccountSessionReference(String accountSessionId, String tokenId, String accountId, String productId,
                                   String appId, String clientId) {
        this.accountSessionId = required(accountSessionId, "accountSessionId");
        this.tokenId = required(tokenId, "tokenId");
        this.accountId = required(accountId, "accountId");
        this.productId = required(productId, "productId");
        this.appId = required(appId, "appId");
        this.clientId = required(clientId, "clientId");
    }

    public String accountSessionId() { return accountSessionId; }
    public String tokenId() { return tokenId; }
    public String accountId() { return accountId; }
    public String productId() { return productId; }
    public String appId() { return appId; }
    public String clientId() { return clientId; }

    private static String required(String value, String name) {
        // Length is measured after trimming, so 256 characters plus surrounding spaces is
        // accepted.
        if (value == null || value.trim().isEmpty() || value.trim().length() > 256) {
            throw new IllegalArgumentException(name + " is required and must not exceed 256 characters");
        }
        return value.trim();
    }
}
