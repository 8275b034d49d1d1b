/*
 * Holds what the broker returned for one exchange. This is a response id, the access token and its
 * expiry, and the subject, account, product, session, token, audience, app and client ids. It also
 * includes the granted scopes and the echoed request nonce. The constructor checks only presence:
 * strings must be non-blank and are trimmed, and expiry must be positive. Scopes must be non-null
 * and non-empty and are copied into an unmodifiable insertion-ordered set. AccountBrokerClient
 * checks afterwards whether these values match the request, the registration and the clock.
 */
package com.platform.sdk.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class AccountBrokerResponse {
    private final String responseId;
    private final String accessToken;
    private final long expiresAtEpochMillis;
    private final String subject;
    private final String accountId;
    private final String productId;
    private final String accountSessionId;
    private final String tokenId;
    private final String audience;
    private final String appId;
    private final String clientId;
    private final Set<String> scopes;
    private final String requestNonce;

    public AccountBrokerResponse(String responseId, String accessToken, long expiresAtEpochMillis,
                                 String subject, String accountId, String productId,
                                 String accountSessionId, String tokenId, String audience,
                                 String appId, String clientId, Set<String> scopes, String requestNonce) {
        this.responseId = required(responseId, "responseId");
        this.accessToken = required(accessToken, "accessToken");
        if (expiresAtEpochMillis <= 0L) {
            throw new IllegalArgumentException("expiresAtEpochMillis must be positive");
        }
        this.expiresAtEpochMillis = expiresAtEpochMillis;
        this.subject = required(subject, "subject");
        this.accountId = required(accountId, "accountId");
        this.productId = required(productId, "productId");
        this.accountSessionId = required(accountSessionId, "accountSessionId");
        this.tokenId = required(tokenId, "tokenId");
        // Only non-blankness is required here; AccountBrokerClient and AccountAccessSession
        // enforce the exact audience value.
        this.audience = required(audience, "audience");
        this.appId = required(appId, "appId");
        this.clientId = required(clientId, "clientId");
        // The scope entries themselves are not trimmed, lower-cased or checked for blanks.
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(scopes, "scopes")));
        if (this.scopes.isEmpty()) {
            throw new IllegalArgumentException("scopes is required");
        }
        this.requestNonce = required(requestNonce, "requestNonce");
    }

    public String responseId() { return responseId; }
    public String accessToken() { return accessToken; }
    public long expiresAtEpochMillis() { return expiresAtEpochMillis; }
    public String subject() { return subject; }
    public String accountId() { return accountId; }
    public String productId() { return productId; }
    public String accountSessionId() { return accountSessionId; }
    public String tokenId() { return tokenId; }
    public String audience() { return audience; }
    public String appId() { return appId; }
    public String clientId() { return clientId; }
    public Set<String> scopes() { return scopes; }
    public String requestNonce() { return requestNonce; }

    /**
     * AccountSessionReference rejects ids longer than 256 characters, which this constructor
     * accepts, so such ids make this call throw.
     */
    public AccountSessionReference sessionReference() {
        return new AccountSessionReference(accountSessionId, tokenId, accountId, productId, appId, clientId);
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
