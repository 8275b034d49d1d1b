/*
 * Client side of the broker Binder interface: it turns AccountBrokerTransport calls into
 * ISystemAccountBroker calls and maps the results back. Each public call first fetches the
 * service's protocol version and throws ACCOUNT_BROKER_PROTOCOL_UNSUPPORTED unless it equals
 * AccountBrokerBinderContract.PROTOCOL_VERSION, so every operation costs two Binder round trips.
 * exchange copies request fields into a parcel and rebuilds an AccountBrokerResponse from the
 * reply. requireActive sends a session reference and either returns normally or throws, depending
 * on the status. Any RemoteException becomes ACCOUNT_BROKER_TRANSPORT_FAILED.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.IBinder;
import android.os.RemoteException;

import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountBrokerRequest;
import com.platform.sdk.auth.AccountBrokerResponse;
import com.platform.sdk.auth.AccountBrokerTransport;
import com.platform.sdk.auth.AccountSessionReference;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;

public final class AndroidBinderAccountBrokerTransport implements AccountBrokerTransport {

    private final ISystemAccountBroker service;

    public AndroidBinderAccountBrokerTransport(ISystemAccountBroker service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    public static AndroidBinderAccountBrokerTransport fromBinder(IBinder binder) {
        Objects.requireNonNull(binder, "binder");
        // asInterface returns the in-process object when the binder lives in this process and a
        // marshalling Proxy otherwise; a null result becomes ACCOUNT_BROKER_BINDER_INVALID.
        ISystemAccountBroker service = ISystemAccountBroker.Stub.asInterface(binder);
        if (service == null) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_BINDER_INVALID",
                "system Account Broker Binder is invalid"
            );
        }
        return new AndroidBinderAccountBrokerTransport(service);
    }

    @Override
    public boolean isAvailable() {
        try {
            // A version mismatch throws AccountBrokerException, which is not a RemoteException and
            // so passes through the catch unchanged.
            requireProtocol();
            return service.isAvailable();
        } catch (RemoteException exception) {
            throw transportFailure(exception);
        }
    }

    @Override
    public AccountBrokerResponse exchange(AccountBrokerRequest request) {
        Objects.requireNonNull(request, "request");
        try {
            requireProtocol();
            AccountBrokerRequestParcel payload = new AccountBrokerRequestParcel();
            // On the service side the resolver reads only packageName from this parcel and derives
            // the certificate digest itself from PackageManager.
            payload.packageName = request.caller().packageName();
            payload.certificateSha256 = request.caller().certificateSha256();
            payload.productId = request.productId();
            payload.clientId = request.clientId();
            payload.appId = request.appId();
            payload.installationId = request.installationId();
            payload.resourceAudience = request.resourceAudience();
            payload.scopes = request.scopes().toArray(new String[0]);
            payload.nonce = request.nonce();

            AccountBrokerResponseParcel response = service.exchange(payload);
            // A null reply is returned as null rather than treated as an error, unlike missing
            // scopes.
            if (response == null) return null;
            // Values are matched by position in the constructor call, so parameters of the same
            // type must keep this order. Scopes go through requiredArray into a LinkedHashSet,
            // which keeps the server's order and drops duplicates.
            return new AccountBrokerResponse(
                response.responseId,
                response.accessToken,
                response.expiresAtEpochMillis,
                response.subject,
                response.accountId,
                response.productId,
                response.accountSessionId,
                response.tokenId,
                response.audience,
                response.appId,
                response.clientId,
                new LinkedHashSet<>(Arrays.asList(requiredArray(response.scopes))),
                response.requestNonce
            );
        } catch (RemoteException exception) {
            throw transportFailure(exception);
        }
    }

    @Override
    public void requireActive(AccountSessionReference session) {
        Objects.requireNonNull(session, "session");
        try {
            requireProtocol();
            AccountSessionReferenceParcel payload = new AccountSessionReferenceParcel();
            payload.accountSessionId = session.accountSessionId();
            payload.tokenId = session.tokenId();
            payload.accountId = session.accountId();
            payload.productId = session.productId();
            payload.appId = session.appId();
            payload.clientId = session.clientId();
            int status = service.getSessionStatus(payload);
            // 1 = active, 2 = revoked; anything else is invalid
            if (status == AccountBrokerBinderContract.SESSION_STATUS_REVOKED) {
                throw new AccountBrokerException(
                    "ACCOUNT_BROKER_SESSION_REVOKED",
                    "system Account Broker session is revoked"
                );
            }
            // Any value besides the revoked and active constants ends here, so a status this
            // client does not know is reported as a validation failure.
            if (status != AccountBrokerBinderContract.SESSION_STATUS_ACTIVE) {
                throw new AccountBrokerException(
                    "ACCOUNT_BROKER_SESSION_VALIDATION_FAILED",
                    "system Account Broker returned an invalid session status"
                );
            }
        } catch (RemoteException exception) {
            throw transportFailure(exception);
        }
    }

    private void requireProtocol() throws RemoteException {
        if (service.getProtocolVersion() != AccountBrokerBinderContract.PROTOCOL_VERSION) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_PROTOCOL_UNSUPPORTED",
                "system Account Broker protocol version is unsupported"
            );
        }
    }

    /**
     * A null array is a malformed reply and throws, while an empty array is accepted and yields an
     * empty scope set.
     */
    private static String[] requiredArray(String[] value) {
        if (value == null) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_RESPONSE_INVALID",
                "broker scopes are missing"
            );
        }
        return value;
    }

    private static AccountBrokerException transportFailure(RemoteException exception) {
        // The RemoteException is kept as the cause, so the underlying Binder failure, such as a
        // dead service process, stays visible.
        return new AccountBrokerException(
            "ACCOUNT_BROKER_TRANSPORT_FAILED",
            "system Account Broker Binder call failed",
            exception
        );
    }
}
