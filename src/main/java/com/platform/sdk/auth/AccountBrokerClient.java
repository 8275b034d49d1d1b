/*
 * Obtains an account access session from the system broker. acquire resolves the caller's
 * registration, checks the scopes and draws a nonce, then sends a single request through the
 * transport. It then checks the response: the nonce echo, the audience, the product, app and
 * client bindings, the exact scope set, and an expiry within five minutes. It also makes a
 * one-time claim of the response and token ids in the replay store. Only then does it confirm the
 * session is active and wrap the token in an AccountAccessSession, whose later token reads re-run
 * the transport's active check.
 */
package com.platform.sdk.auth;

import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class AccountBrokerClient {
    /**
     * 300,000 ms, which is five minutes, the longest remaining lifetime accepted for a broker
     * token.
     */
    public static final long MAX_BROKER_TOKEN_TTL_MILLIS = 300_000L;

    private final AccountBrokerPolicy policy;
    private final AccountBrokerTransport transport;
    private final AccountBrokerReplayStore replayStore;
    private final Supplier<String> nonceSource;
    private final LongSupplier clock;

    public AccountBrokerClient(
            AccountBrokerPolicy policy,
            AccountBrokerTransport transport,
            AccountBrokerReplayStore replayStore,
            Supplier<String> nonceSource,
            LongSupplier clock
    ) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.replayStore = Objects.requireNonNull(replayStore, "replayStore");
        this.nonceSource = Objects.requireNonNull(nonceSource, "nonceSource");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public boolean isAvailable() {
        return transport.isAvailable();
    }

    public AccountAccessSession acquire(AccountBrokerCallerIdentity caller, String installationId, Set<String> requestedScopes) {
        if (!transport.isAvailable()) {
            throw new AccountBrokerException("ACCOUNT_BROKER_UNAVAILABLE", "system Account Broker is unavailable");
        }
        AccountBrokerAppRegistration registration = policy.requireRegistration(caller);
        Set<String> scopes = registration.requireScopes(requestedScopes);
        String nonce = nonceSource.get();
        // After trimming, the nonce must be 16 to 128 letters, digits, '.', '_', '~' or '-'; a
        // 12-character nonce or a null nonce fails.
        if (nonce == null || !nonce.trim().matches("^[A-Za-z0-9._~-]{16,128}$")) {
            throw new AccountBrokerException("ACCOUNT_BROKER_NONCE_UNAVAILABLE", "broker nonce is unavailable");
        }
        String normalizedNonce = nonce.trim();
        AccountBrokerResponse response = transport.exchange(
                new AccountBrokerRequest(caller, registration, installationId, scopes, normalizedNonce));
        if (response == null) {
            throw invalid("broker response is missing");
        }
        // Compared with the trimmed nonce that was sent; the response constructor has trimmed its
        // copy too.
        if (!normalizedNonce.equals(response.requestNonce())) {
            throw invalid("broker nonce mismatch");
        }
        if (!registration.resourceAudience().equals(response.audience())) {
            throw invalid("broker resource audience mismatch");
        }
        if (!registration.productId().equals(response.productId())) {
            throw invalid("broker product binding mismatch");
        }
        if (!registration.appId().equals(response.appId())) {
            throw invalid("broker app binding mismatch");
        }
        if (!registration.clientId().equals(response.clientId())) {
            throw invalid("broker client binding mismatch");
        }
        // Uses set equality, so the broker must grant exactly the normalized scopes requested.
        // Response scopes are not lower-cased, so "Profile" does not match "profile".
        if (!response.scopes().equals(scopes)) {
            throw invalid("broker scope mismatch");
        }
        long now = clock.getAsLong();
        // now is read once and shared by both lifetime checks and the replay claim. With now =
        // 1,000,000, an expiry of 1,300,000 passes and 1,300,001 fails.
        if (response.expiresAtEpochMillis() <= now) {
            throw invalid("broker token is expired");
        }
        if (response.expiresAtEpochMillis() - now > MAX_BROKER_TOKEN_TTL_MILLIS) {
            throw invalid("broker token lifetime exceeds the five-minute Account limit");
        }
        // Runs after every content check, so a response that fails validation does not consume its
        // ids.
        if (!replayStore.claimIfBothNew(response.responseId(), response.tokenId(),
                response.expiresAtEpochMillis(), now)) {
            throw new AccountBrokerException("ACCOUNT_BROKER_RESPONSE_REPLAYED",
                    "broker response was already consumed");
        }
        // Any exception from the active check propagates. The same method then becomes the
        // session's verifier, so every later accessToken call repeats it.
        transport.requireActive(response.sessionReference());
        return new AccountAccessSession(
                response.accessToken(), response.expiresAtEpochMillis(), response.subject(),
                response.accountId(), response.productId(), response.accountSessionId(),
                response.tokenId(), response.audience(), response.appId(), response.clientId(), response.scopes(),
                AccountAccessSession.Source.SYSTEM_BROKER, clock, transport::requireActive);
    }

    /**
     * Every response-validation failure shares the code ACCOUNT_BROKER_RESPONSE_INVALID and
     * differs only in its message.
     */
    private static AccountBrokerException invalid(String message) {
        return new AccountBrokerException("ACCOUNT_BROKER_RESPONSE_INVALID", message);
    }
}
