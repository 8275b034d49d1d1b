/*
 * Wraps an access token issued through the system broker, together with the account, product, app,
 * client, session and token ids bound to it. The constructor trims every id and requires each to
 * be non-blank. It also requires the audience to equal the account resource audience and copies
 * the scopes into an unmodifiable insertion-ordered set. Each accessToken call first checks the
 * injected clock against expiry. It then hands a fresh session reference to the verifier callback
 * before returning the token. A caller therefore gets the token only while it is unexpired and the
 * verifier does not throw.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformAccessTokenProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class AccountAccessSession implements PlatformAccessTokenProvider {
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
    private final Source source;
    /**
     * Read on every accessToken call rather than once, so expiry follows the live clock.
     */
    private final LongSupplier clock;
    /**
     * Receives the session reference on every token read; because it returns nothing, the only way
     * it can stop the token from being returned is by throwing.
     */
    private final Consumer<AccountSessionReference> activeSessionVerifier;

    public AccountAccessSession(
            String accessToken, long expiresAtEpochMillis, String subject, String accountId,
            String productId, String accountSessionId, String tokenId, String audience, String appId,
            String clientId, Set<String> scopes, Source source, LongSupplier clock,
            Consumer<AccountSessionReference> activeSessionVerifier
    ) {
        this.accessToken = required(accessToken, "accessToken");
        // Only positivity is checked here, not the clock, so an already expired token is accepted
        // and accessToken will refuse it later.
        if (expiresAtEpochMillis <= 0L) {
            throw new IllegalArgumentException("expiresAtEpochMillis must be positive");
        }
        this.expiresAtEpochMillis = expiresAtEpochMillis;
        this.subject = required(subject, "subject");
        this.accountId = required(accountId, "accountId");
        this.productId = required(productId, "productId");
        this.accountSessionId = required(accountSessionId, "accountSessionId");
        this.tokenId = required(tokenId, "tokenId");
        this.audience = required(audience, "audience");
        // The comparison uses the trimmed value, so " account-platform " passes.
        if (!AccountBrokerAppRegistration.ACCOUNT_RESOURCE_AUDIENCE.equals(this.audience)) {
            throw new IllegalArgumentException("audience must be "
                    + AccountBrokerAppRegistration.ACCOUNT_RESOURCE_AUDIENCE);
        }
        this.appId = required(appId, "appId");
        this.clientId = required(clientId, "clientId");
        // Null scopes fail, but an empty set is accepted here, unlike in AccountBrokerResponse.
        this.scopes = Collections.unmodifiableSet(
                new LinkedHashSet<>(Objects.requireNonNull(scopes, "scopes")));
        this.source = Objects.requireNonNull(source, "source");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.activeSessionVerifier = Objects.requireNonNull(activeSessionVerifier,
                "activeSessionVerifier");
    }

    @Override
    public String accessToken() {
        // The check is inclusive: with an expiry of 10000 and a clock of 10000, the call already
        // throws ACCOUNT_ACCESS_TOKEN_EXPIRED.
        if (clock.getAsLong() >= expiresAtEpochMillis) {
            throw new AccountBrokerException("ACCOUNT_ACCESS_TOKEN_EXPIRED",
                    "account access token is expired");
        }
        // Runs only after the expiry check passes, so an expired session never reaches the
        // verifier; any exception the verifier throws propagates to the caller.
        activeSessionVerifier.accept(sessionReference());
        return accessToken;
    }

    public String subject() {
        return subject;
    }

    public String accountId() {
        return accountId;
    }

    public String productId() {
        return productId;
    }

    public String accountSessionId() {
        return accountSessionId;
    }

    public String tokenId() {
        return tokenId;
    }

    public String audience() {
        return audience;
    }

    public String appId() {
        return appId;
    }

    public String clientId() {
        return clientId;
    }

    public Set<String> scopes() {
        return scopes;
    }

    public Source source() {
        return source;
    }

    public long expiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    /**
     * Builds a new reference on each call. AccountSessionReference rejects ids longer than 256
     * characters after trimming, which this constructor does not check, so such ids make this call
     * throw.
     */
    public AccountSessionReference sessionReference() {
        return new AccountSessionReference(
                accountSessionId, tokenId, accountId, productId, appId, clientId);
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }

    /**
     * SYSTEM_BROKER is currently the only source value.
     */
    public enum Source {
        SYSTEM_BROKER
    }
}
