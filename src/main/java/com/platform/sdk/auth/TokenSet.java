/*
 * Immutable OIDC token set: access, refresh and ID tokens plus the account, product, app, session
 * and token ids they belong to. The constructor requires every identity field and the access and
 * ID tokens to be non-blank, the expiry to be positive and the type to be Bearer in any letter
 * case. Refresh token and scope may be absent and are stored as empty strings, so their getters
 * never return null; other values are kept untrimmed.
 */
package com.platform.sdk.auth;

public final class TokenSet {
    private final String accessToken;
    private final String refreshToken;
    private final String idToken;
    private final String tokenType;
    private final String scope;
    private final long expiresAtEpochMillis;
    private final String subject;
    private final String accountId;
    private final String productId;
    private final String appId;
    private final String accountSessionId;
    private final String tokenId;

    /**
     * Package-private, so only code in this package, such as TokenSetCodec.decode, can build one.
     */
    TokenSet(String accessToken, String refreshToken, String idToken, String tokenType, String scope,
             long expiresAtEpochMillis, String subject, String accountId,
             String productId, String appId, String accountSessionId, String tokenId) {
        if (isBlank(accessToken)) throw new IllegalArgumentException("accessToken is required");
        if (isBlank(idToken)) throw new IllegalArgumentException("idToken is required");
        if (isBlank(subject)) throw new IllegalArgumentException("subject is required");
        if (isBlank(accountId)) throw new IllegalArgumentException("accountId is required");
        if (isBlank(productId)) throw new IllegalArgumentException("productId is required");
        if (isBlank(appId)) throw new IllegalArgumentException("appId is required");
        if (isBlank(accountSessionId)) {
            throw new IllegalArgumentException("accountSessionId is required");
        }
        if (isBlank(tokenId)) throw new IllegalArgumentException("tokenId is required");
        if (expiresAtEpochMillis <= 0) {
            throw new IllegalArgumentException("expiresAtEpochMillis must be positive");
        }
        // "bearer" is accepted, yet the stored type is always the canonical "Bearer"; a null type
        // fails because equalsIgnoreCase(null) is false.
        if (!"Bearer".equalsIgnoreCase(tokenType)) {
            throw new IllegalArgumentException("tokenType must be Bearer");
        }
        this.accessToken = accessToken;
        // A null refresh token and an empty one end up identical, giving TokenSetCodec.encode a
        // value to write for every field.
        this.refreshToken = refreshToken == null ? "" : refreshToken;
        this.idToken = idToken;
        this.tokenType = "Bearer";
        this.scope = scope == null ? "" : scope;
        this.expiresAtEpochMillis = expiresAtEpochMillis;
        this.subject = subject;
        this.accountId = accountId;
        this.productId = productId;
        this.appId = appId;
        this.accountSessionId = accountSessionId;
        this.tokenId = tokenId;
    }

    public String accessToken() { return accessToken; }
    public String refreshToken() { return refreshToken; }
    public String idToken() { return idToken; }
    public String tokenType() { return tokenType; }
    public String scope() { return scope; }
    public String subject() { return subject; }
    public String accountId() { return accountId; }
    public String productId() { return productId; }
    public String appId() { return appId; }
    public String accountSessionId() { return accountSessionId; }
    public String tokenId() { return tokenId; }
    public long expiresAtEpochMillis() { return expiresAtEpochMillis; }
    /**
     * Expired from the exact expiry instant with no leeway: for expiry 1,000, now 1,000 is expired
     * and 999 is not.
     */
    public boolean isExpired(long nowEpochMillis) { return nowEpochMillis >= expiresAtEpochMillis; }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
