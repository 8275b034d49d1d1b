/*
 * Server-side base for the broker Binder service: it implements the Stub's four calls as final
 * methods and forwards them to abstract hooks that a subclass supplies. exchange resolves the
 * caller through the injected resolver before anything else, and the resolver throws when a check
 * fails, so exchangeTrusted only runs with a resolved identity. The AccountBrokerResponse it
 * returns is copied field by field into a parcel for the reply.
 */
package com.platform.sdk.accountbroker.ipc;

import com.platform.sdk.auth.AccountBrokerResponse;

import java.util.Objects;

public abstract class AndroidAccountBrokerServiceDelegate extends ISystemAccountBroker.Stub {

    private final AndroidAccountBrokerCallerIdentityResolver callerIdentityResolver;

    protected AndroidAccountBrokerServiceDelegate(
        AndroidAccountBrokerCallerIdentityResolver callerIdentityResolver
    ) {
        this.callerIdentityResolver = Objects.requireNonNull(
            callerIdentityResolver,
            "callerIdentityResolver"
        );
    }

    @Override
    public final int getProtocolVersion() {
        // Being final, this always reports the contract's version, which the client transport
        // compares before each of its calls.
        return AccountBrokerBinderContract.PROTOCOL_VERSION;
    }

    @Override
    public final boolean isAvailable() {
        return isBrokerAvailable();
    }

    @Override
    public final AccountBrokerResponseParcel exchange(AccountBrokerRequestParcel request) {
        // Must stay the first step and run on the Binder thread, because the resolver reads the
        // calling UID from the current transaction.
        AndroidResolvedAccountBrokerCallerIdentity caller = callerIdentityResolver.resolve(request);
        AccountBrokerResponse response = exchangeTrusted(caller, request);
        // A null response is passed through; the Stub then writes a 0 marker and the client
        // receives null.
        return response == null ? null : parcel(response);
    }

    @Override
    public final int getSessionStatus(AccountSessionReferenceParcel session) {
        return getTrustedSessionStatus(session);
    }

    protected abstract boolean isBrokerAvailable();

    protected abstract AccountBrokerResponse exchangeTrusted(
        AndroidResolvedAccountBrokerCallerIdentity caller,
        AccountBrokerRequestParcel request
    );

    protected abstract int getTrustedSessionStatus(AccountSessionReferenceParcel session);

    /**
     * Scopes become a String array for the parcel; the client transport rebuilds a LinkedHashSet
     * from it, which keeps this order.
     */
    private static AccountBrokerResponseParcel parcel(AccountBrokerResponse response) {
        AccountBrokerResponseParcel output = new AccountBrokerResponseParcel();
        output.responseId = response.responseId();
        output.accessToken = response.accessToken();
        output.expiresAtEpochMillis = response.expiresAtEpochMillis();
        output.subject = response.subject();
        output.accountId = response.accountId();
        output.productId = response.productId();
        output.accountSessionId = response.accountSessionId();
        output.tokenId = response.tokenId();
        output.audience = response.audience();
        output.appId = response.appId();
        output.clientId = response.clientId();
        output.scopes = response.scopes().toArray(new String[0]);
        output.requestNonce = response.requestNonce();
        return output;
    }
}
