/*
 * Drives an OIDC session through the token service: completing an authorization code, refreshing,
 * and revoking with local clearing. complete and refresh wrap the caller's callback in a one-shot
 * service callback. That callback maps the response into a TokenSet, verifies any new ID token,
 * saves it to the TokenStore, and then reports success. Exceptions thrown synchronously by the
 * service are routed through the same callback. On refresh, a missing refresh token, ID token or
 * scope is carried over from the stored TokenSet, and a newly issued ID token must name the same
 * identity as the stored one.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OidcSessionLifecycle {

    private final PlatformSdkConfig config;

    private final TokenStore tokenStore;

    private final OidcIdTokenVerifier idTokenVerifier;

    private final OidcTokenService tokenService;

    public OidcSessionLifecycle(
            PlatformSdkConfig config,
            TokenStore tokenStore,
            OidcIdTokenVerifier idTokenVerifier,
            OidcTokenService tokenService
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.tokenStore = Objects.requireNonNull(tokenStore, "tokenStore");
        this.idTokenVerifier = Objects.requireNonNull(idTokenVerifier, "idTokenVerifier");
        this.tokenService = Objects.requireNonNull(tokenService, "tokenService");
    }

    public void complete(OidcAuthorizationCode code, OidcSessionCallback callback) {

        Objects.requireNonNull(code, "authorizationCode");

        OidcSessionCallback delegate = Objects.requireNonNull(callback, "callback");

        // The code's nonce is passed so the ID token nonce is checked; previous is null, so the
        // response must include a refresh token.
        OidcTokenServiceCallback tokenCallback = serviceCallback(code.nonce(), null, delegate);

        // The callback is built before the call, so a thrown exception and a later asynchronous
        // result share one completed flag.
        invoke(tokenCallback, () -> tokenService.exchange(code, tokenCallback));
    }

    public void refresh(OidcSessionCallback callback) {

        OidcSessionCallback delegate = Objects.requireNonNull(callback, "callback");

        TokenSet previous = tokenStore.load();
        // The error goes to the callback instead of being thrown, and the token service is never
        // called.
        if (previous == null || previous.refreshToken().trim().isEmpty()) {

            delegate.onError(new OidcException(0, "OIDC_REFRESH_REQUIRED", "refresh token is missing"));

            return;
        }

        // No nonce is expected on refresh; previous supplies the fallbacks and the identity to
        // match.
        OidcTokenServiceCallback tokenCallback = serviceCallback(null, previous, delegate);

        invoke(
                tokenCallback,
                () -> tokenService.refresh(previous.refreshToken(), previous.scope(), tokenCallback)
        );
    }

    public void revokeAndClear(OidcLogoutCallback callback) {

        OidcLogoutCallback delegate = Objects.requireNonNull(callback, "callback");

        RuntimeException failure = null;

        try {

            TokenSet tokens = tokenStore.load();
            // Revocation is synchronous and only attempted when a non-blank refresh token is
            // stored.
            if (tokens != null && !tokens.refreshToken().trim().isEmpty()) {

                tokenService.revoke(tokens.refreshToken());
            }
        } catch (RuntimeException exception) {

            // Held so the local store is still cleared before the failure is reported.
            failure = exception;
        }

        // The local session is cleared even when revocation fails.
        try {

            tokenStore.clear();
        } catch (RuntimeException exception) {
            // The first failure stays primary; a later clear failure is attached to it as
            // suppressed.
            if (failure == null) {

                failure = exception;
            } else {

                failure.addSuppressed(exception);
            }
        }
        // The callback is called exactly once, after clearing has been attempted.
        if (failure == null) {

            delegate.onComplete();
        } else {

            delegate.onError(failure);
        }
    }

    private OidcTokenServiceCallback serviceCallback(
            String expectedNonce,
            TokenSet previous,
            OidcSessionCallback callback
    ) {

        // One flag per request, shared by onSuccess and onError, so the first call of either wins
        // and every later call is dropped.
        AtomicBoolean completed = new AtomicBoolean();

        // Only the first result from the token service is delivered.
        return new OidcTokenServiceCallback() {

            @Override
            public void onSuccess(OidcTokenServiceResponse response) {

                if (!completed.compareAndSet(false, true)) {

                    return;
                }

                TokenSet tokens;
                try {

                    // Tokens are saved before success is reported; if mapping or saving throws,
                    // the caller gets onError and the flag stays set.
                    tokens = map(response, expectedNonce, previous);

                    tokenStore.save(tokens);
                } catch (RuntimeException exception) {

                    callback.onError(exception);

                    return;
                }
                // Called outside the try, so an exception from the caller's onSuccess propagates
                // to the service instead of turning into onError.
                callback.onSuccess(tokens);
            }

            @Override
            public void onError(RuntimeException exception) {

                if (!completed.compareAndSet(false, true)) {

                    return;
                }
                // A null error is replaced with a generic OIDC_TOKEN_REQUEST_FAILED exception so
                // callers never receive null.
                callback.onError(exception == null
                        ? new OidcException(
                        0,
                        "OIDC_TOKEN_REQUEST_FAILED",
                        "OIDC token request failed"
                )
                        : exception);
            }
        };
    }

    private TokenSet map(
            OidcTokenServiceResponse response,
            String expectedNonce,
            TokenSet previous
    ) {

        // The expiry must be a positive epoch-millisecond value.
        if (response == null
                || blank(response.accessToken())
                || response.accessTokenExpiresAtEpochMillis() <= 0L) {

            throw new OidcException(
                    0,
                    "INVALID_OIDC_RESPONSE",
                    "access token and expiry are required"
            );
        }

        // A null refresh token means it was not rotated; an empty or whitespace-only string is
        // rejected outright.
        if (response.refreshToken() != null && blank(response.refreshToken())) {

            throw new OidcException(
                    0,
                    "INVALID_OIDC_RESPONSE",
                    "refresh_token must not be blank"
            );
        }

        // A code exchange (no previous session) must return a refresh token.
        if (previous == null && blank(response.refreshToken())) {

            throw new OidcException(
                    0,
                    "INVALID_OIDC_RESPONSE",
                    "refresh_token is required for offline access"
            );
        }

        // Example: a refresh response without refresh_token keeps the stored one; with a new one,
        // the new one is used.
        String refreshToken = response.refreshToken() == null && previous != null
                ? previous.refreshToken()
                : value(response.refreshToken());

        String idToken = response.idToken() == null && previous != null
                ? previous.idToken()
                : value(response.idToken());
        if (blank(idToken)) {

            throw new OidcException(0, "INVALID_OIDC_RESPONSE", "id_token is required");
        }

        VerifiedOidcIdentity identity;

        // With no new ID token, the identity is copied from the stored session without
        // re-verification, tokenId included.
        if (response.idToken() == null && previous != null) {

            identity = new VerifiedOidcIdentity(
                    previous.subject(),
                    previous.accountId(),
                    previous.productId(),
                    previous.appId(),
                    previous.accountSessionId(),
                    previous.tokenId()
            );
        } else {

            identity = idTokenVerifier.verify(idToken, config, expectedNonce);

            // On refresh, a verified new ID token must match the stored identity; on code exchange
            // this returns at once.
            assertRefreshIdentity(previous, identity);
        }

        try {

            return new TokenSet(
                    response.accessToken(),
                    refreshToken,
                    idToken,
                    response.tokenType(),
                    response.scope() == null && previous != null
                            ? previous.scope()
                            : value(response.scope()),
                    response.accessTokenExpiresAtEpochMillis(),
                    identity.subject(),
                    identity.accountId(),
                    identity.productId(),
                    identity.appId(),
                    identity.accountSessionId(),
                    identity.tokenId()
            );
        } catch (IllegalArgumentException exception) {

            // Validation errors from the TokenSet constructor are reported as
            // INVALID_OIDC_RESPONSE with the same message.
            throw new OidcException(
                    0,
                    "INVALID_OIDC_RESPONSE",
                    exception.getMessage()
            );
        }
    }

    private static void assertRefreshIdentity(
            TokenSet previous,
            VerifiedOidcIdentity next
    ) {

        if (previous == null) {

            return;
        }
        // tokenId is not compared, so a refreshed ID token may carry a new one while the other
        // five fields must be equal.
        if (!previous.subject().equals(next.subject())
                || !previous.accountId().equals(next.accountId())
                || !previous.productId().equals(next.productId())
                || !previous.appId().equals(next.appId())
                || !previous.accountSessionId().equals(next.accountSessionId())) {

            throw new OidcException(
                    0,
                    "OIDC_REFRESH_IDENTITY_MISMATCH",
                    "refresh ID token identity does not match the active session"
            );
        }
    }

    private static void invoke(
            OidcTokenServiceCallback callback,
            ThrowingAction action
    ) {

        try {

            action.run();
        } catch (RuntimeException exception) {

            // Only runtime exceptions are caught; if the callback already completed, this error is
            // dropped by its flag.
            callback.onError(exception);
        }
    }

    private static boolean blank(String value) {

        return value == null || value.trim().isEmpty();
    }

    private static String value(String value) {

        return value == null ? "" : value;
    }

    /**
     * Declares no checked exceptions, so only runtime exceptions can reach invoke's catch.
     */
    private interface ThrowingAction {

        void run();
    }
}
