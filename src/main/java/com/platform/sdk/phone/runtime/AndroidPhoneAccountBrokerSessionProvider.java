/*
 * Opens an AccountAccessSession by binding to the Account Broker service at one fixed component
 * and blocking until the bind delivers a result. The constructor validates and stores the app id,
 * installation id, allowed release-certificate digests, scopes and timeout. acquire runs the
 * identity check on the component, binds, and in onServiceConnected builds a broker client over
 * the binder transport, then opens the session through AndroidAccountSessionFactory. Success and
 * failure from the connection callbacks meet in one CompletableFuture that acquire waits on, and
 * once a bind has succeeded the service is unbound however the wait ends. close only sets a flag,
 * and it shares the instance lock with acquire.
 */
package com.platform.sdk.phone.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.platform.sdk.accountbroker.ipc.AndroidAccountBrokerServiceIdentity;
import com.platform.sdk.accountbroker.ipc.AndroidBinderAccountBrokerTransport;
import com.platform.sdk.auth.AccountAccessSession;
import com.platform.sdk.auth.AccountBrokerClient;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountBrokerPolicy;
import com.platform.sdk.auth.AccountSessionFactory;
import com.platform.sdk.auth.InMemoryAccountBrokerReplayStore;
import com.platform.sdk.auth.PhoneAndroidAccountBrokerRegistration;
import com.platform.sdk.core.PhoneAndroidAppIdentity;
import com.platform.sdk.runtime.android.AndroidAccountSessionFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Opens an SDK session backed by the Android system-hosted Account Broker service. */
public final class AndroidPhoneAccountBrokerSessionProvider
        implements PhoneAccountSessionProvider, AutoCloseable {

    /**
     * Default single-entry set of allowed signer digests, used by the three-argument constructor.
     */
    public static final String RELEASE_SIGNER_SHA256 =
            "7ed60931768122a92cea68dc9a253165c25e5cb01621865b26c5736bd50c91de";

    /**
     * Fixed package and class of the broker service; acquire both checks and binds this exact
     * component, so the bind intent is explicit and not resolved by action alone.
     */
    public static final ComponentName BROKER_COMPONENT = new ComponentName(
            "com.bradalor.account",
            "com.bradalor.account.broker.AccountBrokerService");

    /**
     * Default wait for acquire, 4000 ms, which lies inside the 500 to 60000 range the full
     * constructor enforces.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 4_000L;

    private final Context context;
    private final String appId;
    private final String installationId;
    private final Set<String> releaseCertificates;
    private final Set<String> scopes;
    private final long timeoutMillis;
    /**
     * Written by close and read by acquire; both are synchronized, so the flag is read under the
     * same lock that writes it.
     */
    private boolean closed;

    /**
     * Uses the default signer set, the minimum broker scopes from PhoneAndroidAppIdentity and the
     * 4000 ms timeout.
     */
    public AndroidPhoneAccountBrokerSessionProvider(
            Context context, String appId, String installationId) {
        this(context, appId, installationId,
                Collections.singleton(RELEASE_SIGNER_SHA256),
                PhoneAndroidAppIdentity.minimumBrokerScopes(),
                DEFAULT_TIMEOUT_MILLIS);
    }

    public AndroidPhoneAccountBrokerSessionProvider(
            Context context, String appId, String installationId,
            Set<String> releaseCertificates, Set<String> scopes, long timeoutMillis) {
        // Keeps the application context, so the stored reference and the bindings do not depend on
        // the lifetime of a shorter-lived context such as an activity; a null context throws
        // NullPointerException before any other check.
        this.context = Objects.requireNonNull(context, "context").getApplicationContext();
        PhoneAndroidAppIdentity.requireBrokerAppId(appId);
        this.appId = appId;
        // Stored trimmed, so " abc " becomes "abc"; null or whitespace-only input throws
        // IllegalArgumentException.
        this.installationId = required(installationId, "installationId");
        this.releaseCertificates = immutableSet(releaseCertificates, "releaseCertificates");
        this.scopes = immutableSet(scopes, "scopes");
        // Both bounds are inclusive: 500 and 60000 are accepted, while 499 and 60001 throw.
        if (timeoutMillis < 500L || timeoutMillis > 60_000L) {
            throw new IllegalArgumentException("timeoutMillis must be between 500 and 60000");
        }
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public synchronized AccountAccessSession acquire() {
        if (closed) {
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TRANSPORT_FAILED", "Broker provider is closed");
        }
        // Runs before any bind, so if this check throws, no connection exists and nothing needs to
        // be unbound.
        AndroidAccountBrokerServiceIdentity.requireTrusted(
                context, BROKER_COMPONENT, releaseCertificates);
        // Bridges the asynchronous callbacks to this blocking method; only the first complete or
        // completeExceptionally takes effect, so a disconnect after a session was delivered does
        // not change the result.
        CompletableFuture<AccountAccessSession> result = new CompletableFuture<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder service) {
                // Any Throwable from building the client or opening the session, including an
                // Error, goes into the future so that acquire reports it, not the callback thread.
                try {
                    AndroidBinderAccountBrokerTransport transport =
                            AndroidBinderAccountBrokerTransport.fromBinder(service);
                    // The nonce supplier yields a random UUID with its four hyphens removed, 32
                    // hexadecimal characters, and the clock is wall time in milliseconds; each
                    // acquire creates a fresh replay store.
                    AccountBrokerClient broker = new AccountBrokerClient(
                            new AccountBrokerPolicy(Collections.singletonList(
                                    PhoneAndroidAccountBrokerRegistration.create(
                                            appId, context.getPackageName(), releaseCertificates))),
                            transport,
                            new InMemoryAccountBrokerReplayStore(),
                            () -> UUID.randomUUID().toString().replace("-", ""),
                            System::currentTimeMillis);
                    // Builds a policy with one registration for this app id, the caller's package
                    // name and the allowed certificates, then opens the session for the stored
                    // installation id and scopes.
                    result.complete(new AndroidAccountSessionFactory(
                            new AccountSessionFactory(
                                    new AccountBrokerPolicy(Collections.singletonList(
                                            PhoneAndroidAccountBrokerRegistration.create(
                                                    appId, context.getPackageName(), releaseCertificates))),
                                    broker)).open(context, installationId, scopes));
                } catch (Throwable error) {
                    result.completeExceptionally(error);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
                // Ends the wait early with a transport failure, so the caller does not wait for
                // the timeout; it has no effect if a session was already delivered.
                result.completeExceptionally(new AccountBrokerException(
                        "ACCOUNT_BROKER_TRANSPORT_FAILED", "system Account Broker disconnected"));
            }

            @Override
            public void onBindingDied(ComponentName component) {
                result.completeExceptionally(new AccountBrokerException(
                        "ACCOUNT_BROKER_TRANSPORT_FAILED", "system Account Broker binding died"));
            }
        };
        // The explicit component plus the bind action; BIND_AUTO_CREATE starts the service if it
        // is not running.
        Intent intent = new Intent("com.platform.account.BIND_ACCOUNT_BROKER")
                .setComponent(BROKER_COMPONENT);
        // A false return throws here, before the try block, so the finally unbind is not reached
        // on this path.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_UNAVAILABLE", "system Account Broker could not be bound");
        }
        try {
            // Waits at most timeoutMillis, measured from this call and not from the start of
            // acquire.
            return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            // Restores the interrupt flag that InterruptedException cleared, so callers further up
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TIMEOUT", "system Account Broker acquire was interrupted", error);
        } catch (TimeoutException error) {
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TIMEOUT", "system Account Broker acquire timed out", error);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // AccountBrokerException and other runtime exceptions from the callbacks are rethrown
            // unchanged and keep their codes; checked exceptions and Errors are wrapped with the
            // transport-failed code.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TRANSPORT_FAILED", "system Account Broker acquire failed", cause);
        } finally {
            // Unbinds after success, timeout and failure alike; the IllegalArgumentException that
            // Android raises for an unregistered connection is swallowed, so it cannot replace the
            // result or the original exception.
            try { context.unbindService(connection); } catch (IllegalArgumentException ignored) { }
        }
    }

    @Override
    public synchronized void close() {
        // Does not unbind or cancel anything. Because it takes the same lock, it waits for a
        // running acquire to finish, and only later acquire calls throw.
        closed = true;
    }

    /**
     * Copies into a LinkedHashSet, so later changes to the caller's set are not seen and insertion
     * order is kept; null or empty input throws IllegalArgumentException.
     */
    private static Set<String> immutableSet(Set<String> values, String name) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    /**
     * Returns the trimmed text; null, empty or whitespace-only input throws.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
