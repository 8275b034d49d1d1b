/*
 * Immutable holder of six identity values: subject, account, product, app, account session and
 * token id. Each must be non-null and non-blank, otherwise IllegalArgumentException names the
 * field.
 */
package com.platform.sdk.auth;

/** Verified OIDC identity with its account, product, app, session and token ids. */
public final class VerifiedOidcIdentity {
    private final String subject;
    private final String accountId;
    private final String productId;
    private final String appId;
    private final String accountSessionId;
    private final String tokenId;

    public VerifiedOidcIdentity(String subject, String accountId, String productId,
            String appId, String accountSessionId, String tokenId) {
        this.subject = required(subject, "subject");
        this.accountId = required(accountId, "accountId");
        this.productId = required(productId, "productId");
        this.appId = required(appId, "appId");
        this.accountSessionId = required(accountSessionId, "accountSessionId");
        this.tokenId = required(tokenId, "tokenId");
    }

    public String subject() { return subject; }
    public String accountId() { return accountId; }
    public String productId() { return productId; }
    public String appId() { return appId; }
    public String accountSessionId() { return accountSessionId; }
    public String tokenId() { return tokenId; }

    /**
     * Blank means empty after trimming, so "  " is rejected. The value is returned untrimmed, so "
     * a " is stored with its spaces, unlike the trimming in the Broker exchange request.
     */
    private static String required(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value;
    }
}
