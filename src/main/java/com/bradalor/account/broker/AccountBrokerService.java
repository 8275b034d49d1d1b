/*
 * Exposes a bound binder through which other apps request an access token scoped to them. The
 * platform delegate resolves the caller's identity and calls exchangeTrusted, which looks up the
 * caller's registration in the policy from AccountBrokerContract, validates scopes, nonce and
 * installation id, confirms a logged-in session, and forwards a token exchange that authenticates
 * with the current access token. Availability and session status both follow only whether the
 * local session is logged in.
 */
package com.bradalor.account.broker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bradalor.account.data.AccountSdk;
import com.platform.sdk.accountbroker.ipc.AccountBrokerBinderContract;
import com.platform.sdk.accountbroker.ipc.AccountBrokerRequestParcel;
import com.platform.sdk.accountbroker.ipc.AccountSessionReferenceParcel;
import com.platform.sdk.accountbroker.ipc.AndroidAccountBrokerCallerIdentityResolver;
import com.platform.sdk.accountbroker.ipc.AndroidAccountBrokerServiceDelegate;
import com.platform.sdk.accountbroker.ipc.AndroidResolvedAccountBrokerCallerIdentity;
import com.platform.sdk.auth.AccountBrokerAppRegistration;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountBrokerPolicy;
import com.platform.sdk.auth.AccountBrokerResponse;
import com.platform.sdk.auth.PhoneAccountBrokerTokenExchangeClient;
import com.platform.sdk.auth.PhoneAccountBrokerTokenExchangeRequest;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Phone account broker: a bound {@link Service} that lets trusted first-party
 * apps obtain a scoped account access token.
 *
 * After Android caller-identity verification, every request is enforced
 * by {@link AccountBrokerPolicy}; the access token is obtained through the
 * backend token exchange.
 */
public final class AccountBrokerService extends Service {

    private static final String TAG = "AccountBroker";

    /**
     * Built once per service instance from the fixed consumer list; each exchange checks the
     * caller against it.
     */
    private final AccountBrokerPolicy policy = AccountBrokerContract.consumerPolicy();
    private BrokerBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate because the resolver needs this Context; onBind returns this same
        // binder on every call.
        binder = new BrokerBinder(AndroidAccountBrokerCallerIdentityResolver.packageManager(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final class BrokerBinder extends AndroidAccountBrokerServiceDelegate {

        BrokerBinder(AndroidAccountBrokerCallerIdentityResolver resolver) {
            super(resolver);
        }

        @Override
        protected boolean isBrokerAvailable() {
            return AccountSdk.get().tokens().isLoggedIn();
        }

        @Override
        protected AccountBrokerResponse exchangeTrusted(AndroidResolvedAccountBrokerCallerIdentity identity,
                                                        AccountBrokerRequestParcel request) {
            // Resolves the caller's registration from the verified identity; its appId is sent
            // with the exchange and logged.
            AccountBrokerAppRegistration registration = policy.requireRegistration(identity.current());
            // requestedScopes rejects a null or empty array before the registration checks the
            // set.
            Set<String> scopes = registration.requireScopes(requestedScopes(request));
            String nonce = requireNonce(request);
            String installationId = requireInstallationId(request);
            // Checked after input validation, so a malformed request fails on its input even when
            // no one is logged in.
            if (!AccountSdk.get().tokens().isLoggedIn()) {
                throw new AccountBrokerException(
                        "ACCOUNT_BROKER_UNAVAILABLE", "account is not logged in");
            }
            return issueConsumerToken(registration, scopes, nonce, installationId);
        }

        /**
         * The session reference is not consulted; the status follows only whether the local
         * session is logged in.
         */
        @Override
        protected int getTrustedSessionStatus(AccountSessionReferenceParcel sessionReference) {
            // 1 = session active, 2 = no session
            return AccountSdk.get().tokens().isLoggedIn()
                    ? AccountBrokerBinderContract.SESSION_STATUS_ACTIVE
                    : AccountBrokerBinderContract.SESSION_STATUS_REVOKED;
        }
    }

    /**
     * Copying into a LinkedHashSet collapses duplicates and keeps request order, e.g. [a, b, a]
     * becomes {a, b}.
     */
    private static Set<String> requestedScopes(AccountBrokerRequestParcel request) {
        if (request.scopes == null || request.scopes.length == 0) {
            throw new IllegalArgumentException("scopes are required");
        }
        return new LinkedHashSet<>(Arrays.asList(request.scopes));
    }

    private static String requireNonce(AccountBrokerRequestParcel request) {
        String nonce = request.nonce == null ? null : request.nonce.trim();
        // After trimming, the nonce must be 16 to 128 characters of letters, digits or . _ ~ -; a
        // 15-character nonce, or one with a space inside, fails.
        if (nonce == null || !nonce.matches("^[A-Za-z0-9._~-]{16,128}$")) {
            throw new IllegalArgumentException("nonce is missing or malformed");
        }
        return nonce;
    }

    private static String requireInstallationId(AccountBrokerRequestParcel request) {
        String installationId = request.installationId == null ? null : request.installationId.trim();
        // Length is measured after trimming, so an all-blank id is rejected as empty; 1 to 256
        // characters pass.
        if (installationId == null || installationId.isEmpty() || installationId.length() > 256) {
            throw new IllegalArgumentException("installationId is missing or malformed");
        }
        return installationId;
    }

    private AccountBrokerResponse issueConsumerToken(AccountBrokerAppRegistration registration,
                                                     Set<String> scopes,
                                                     String nonce,
                                                     String installationId) {
        Log.i(TAG, "token exchange requested by app_id=" + registration.appId() + " scopes=" + scopes);
        // The access-token supplier is a lambda, so it reads AccountSdk's current token when the
        // client invokes it rather than capturing one here.
        AccountBrokerResponse response = new PhoneAccountBrokerTokenExchangeClient(
                AccountSdk.get().config(),
                AccountSdk.get().http(),
                () -> AccountSdk.get().tokens().accessToken()
        ).exchange(new PhoneAccountBrokerTokenExchangeRequest(
                registration.appId(), installationId, nonce, scopes));
        // Only the app id and the response id are logged, not the response body.
        Log.i(TAG, "token exchange succeeded for app_id=" + registration.appId()
                + " response_id=" + response.responseId());
        return response;
    }
}
