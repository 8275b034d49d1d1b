/*
 * Runs the authorization code flow with PKCE around a transaction store keyed by state. begin
 * builds a request from fresh state, nonce and PKCE values and saves it as a transaction.
 * consumeCallback loads that transaction by the callback's state, checks replay, age and redirect,
 * then marks it consumed and removes it before returning the code with the stored verifier and
 * nonce. consumeResponse rebuilds a callback URI and goes through the same checks, while
 * discardErrorResponse only removes. Failed checks throw OidcException with status 0 and a code
 * naming the cause.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Creates and single-use consumes OIDC Authorization Code + PKCE transactions. */
public final class OidcAuthorizationCoordinator {
    /** Exact time boundary: ten minutes after creation is still valid. */
    public static final long TRANSACTION_TTL_MILLIS = 600_000L;
    private final PlatformSdkConfig config;
    private final OidcTransactionStore store;
    private final Supplier<String> stateSupplier;
    private final Supplier<String> nonceSupplier;
    private final Supplier<PkceChallenge> pkceSupplier;

    public OidcAuthorizationCoordinator(PlatformSdkConfig config, OidcTransactionStore store, Supplier<String> stateSupplier,
                                        Supplier<String> nonceSupplier, Supplier<PkceChallenge> pkceSupplier) {
        this.config = Objects.requireNonNull(config, "config");
        this.store = Objects.requireNonNull(store, "store");
        this.stateSupplier = Objects.requireNonNull(stateSupplier, "stateSupplier");
        this.nonceSupplier = Objects.requireNonNull(nonceSupplier, "nonceSupplier");
        this.pkceSupplier = Objects.requireNonNull(pkceSupplier, "pkceSupplier");
    }

    /**
     * Suppliers run in argument order: state, nonce, then PKCE. A blank state or nonce throws
     * OidcException coded OIDC_INVALID_CALLBACK.
     */
    public OidcAuthorizationTransaction begin(URI redirectUri, long createdAtEpochMillis) {
        OidcAuthorizationRequest request = OidcAuthorizationRequest.create(
                config,
                Objects.requireNonNull(redirectUri, "redirectUri"),
                requireNonBlank(stateSupplier.get(), "state"),
                requireNonBlank(nonceSupplier.get(), "nonce"),
                Objects.requireNonNull(pkceSupplier.get(), "pkce")
        );
        OidcAuthorizationTransaction transaction = new OidcAuthorizationTransaction(request, createdAtEpochMillis);
        // The transaction must be saved before the authorization URI is used, because
        // consumeCallback finds it only by state in the store.
        store.save(transaction);
        return transaction;
    }

    /**
     * Validates the callback and consumes the transaction before returning token-exchange inputs.
     */
    public OidcAuthorizationCode consumeCallback(URI callbackUri, long nowEpochMillis) {
        Map<String, String> query = query(callbackUri);
        String state = requireNonBlank(query.get("state"), "state");
        OidcAuthorizationTransaction transaction = store.load(state);
        if (transaction == null) {
            throw new OidcException(0, "OIDC_STATE_MISMATCH", "unknown state");
        }
        // A transaction still in the store but marked consumed, such as one restored with consumed
        // true, is reported as a replay.
        if (transaction.consumed()) {
            throw new OidcException(0, "OIDC_CALLBACK_REPLAY", "transaction already consumed");
        }
        // Created at 1000 and checked at 601000, the difference is 600000, which is not greater
        // than the TTL and passes. At 601001 the transaction is removed and the expiry is thrown.
        if (nowEpochMillis - transaction.createdAtEpochMillis() > TRANSACTION_TTL_MILLIS) {
            store.remove(state);
            throw new OidcException(0, "OIDC_TRANSACTION_EXPIRED", "authorization transaction expired");
        }
        // A mismatched redirect throws without consuming or removing the transaction, so a later
        // correct callback can still use it.
        if (!sameRedirect(callbackUri, transaction.redirectUri())) {
            throw new OidcException(0, "OIDC_REDIRECT_MISMATCH", "callback redirect does not match transaction");
        }
        // The transaction is consumed and removed before the error parameter is read, so a
        // callback carrying an error still uses it up and cannot be retried.
        transaction.consume();
        store.remove(state);
        String error = query.get("error");
        if (error != null && !error.trim().isEmpty()) {
            throw new OidcException(0, "OIDC_AUTHORIZATION_ERROR", error);
        }
        return new OidcAuthorizationCode(
                requireNonBlank(query.get("code"), "code"),
                transaction.pkce().verifier(),
                transaction.nonce(),
                transaction.redirectUri()
        );
    }

    /** Convenience entry point for callers that already separated the state and code. */
    public OidcAuthorizationCode consumeResponse(String state, String code, long nowEpochMillis) {
        OidcAuthorizationTransaction transaction = store.load(state);
        if (transaction == null) {
            throw new OidcException(0, "OIDC_STATE_MISMATCH", "unknown state");
        }
        // Values are encoded so that query() decodes them back unchanged. They follow the
        // redirect's own query, if it has one.
        URI callback = URI.create(transaction.redirectUri()
                + (transaction.redirectUri().getRawQuery() == null ? "?" : "&")
                + "code=" + encode(code)
                + "&state=" + encode(state));
        // query() keeps the last value for a repeated key, so the appended code and state win over
        // any parameters of the same name already in the redirect's query.
        return consumeCallback(callback, nowEpochMillis);
    }

    /**
     * Removes the transaction for the given state after an OAuth error response. The transaction is removed even
     * when it has expired; the expiry is then reported.
     */
    public void discardErrorResponse(String state, long nowEpochMillis) {
        // Unlike consumeCallback, this checks neither the consumed flag nor the redirect; any
        // stored transaction for the state is removed.
        String checkedState = requireNonBlank(state, "state");
        OidcAuthorizationTransaction transaction = store.load(checkedState);
        if (transaction == null) {
            throw new OidcException(0, "OIDC_STATE_MISMATCH", "unknown state");
        }
        store.remove(checkedState);
        if (nowEpochMillis - transaction.createdAtEpochMillis() > TRANSACTION_TTL_MILLIS) {
            throw new OidcException(0, "OIDC_TRANSACTION_EXPIRED", "authorization transaction expired");
        }
    }

    /**
     * Only scheme, authority and path are compared, so a callback whose query holds code and state
     * still matches a redirect without them.
     */
    private static boolean sameRedirect(URI actual, URI expected) {
        return Objects.equals(expected.getScheme(), actual.getScheme())
                && Objects.equals(expected.getAuthority(), actual.getAuthority())
                && Objects.equals(expected.getPath(), actual.getPath());
    }

    /**
     * Each pair splits on its first "=", so "a=b=c" maps a to "b=c" and a bare "flag" maps to an
     * empty string. A repeated key keeps its last value.
     */
    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length == 2 ? decode(parts[1]) : "");
        }
        return query;
    }

    private static String decode(String value) {
        return PlatformUrlEncoding.formDecode(value);
    }

    private static String encode(String value) {
        return PlatformUrlEncoding.formComponent(value);
    }

    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new OidcException(0, "OIDC_INVALID_CALLBACK", name + " is required");
        }
        return value;
    }
}
