/*
 * Tests that a broker session can be acquired across a Binder boundary. The test's Binder hands
 * each transaction to a service delegate. The delegate resolves the caller from the request
 * parcel, echoes the request's fields into a response, and reports the session status held in the
 * mutable status field. On the client side, the transport wraps that Binder, and the client
 * applies the policy registration, nonce and replay store. After acquisition the test changes
 * status, so the next token read fails with a revocation error.
 */
package com.platform.sdk.accountbroker.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.platform.sdk.auth.AccountAccessSession;
import com.platform.sdk.auth.AccountBrokerCallerIdentity;
import com.platform.sdk.auth.AccountBrokerClient;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountBrokerPolicy;
import com.platform.sdk.auth.AccountBrokerResponse;
import com.platform.sdk.auth.InMemoryAccountBrokerReplayStore;
import com.platform.sdk.auth.PhoneAndroidAccountBrokerRegistration;
import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A broker session acquired over Binder parcels from a service built on the SDK's delegate. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBinderAccountBrokerTransportTest {
  /**
   * A 64-character hex string, made of 32 copies of one pair. It is the only certificate the
   * policy registers, and the service resolves the caller with it.
   */
  private static final String CERT = "7e".repeat(32);

  /**
   * Status the service reports for session-1. With 1 the token is readable; the test sets 2 after
   * acquiring, which makes the next read fail as revoked.
   */
  private int status = 1;
  /** The service side: answers each exchange from the request parcel it received. */
  private final AndroidAccountBrokerServiceDelegate service = new AndroidAccountBrokerServiceDelegate(
      request -> new AndroidResolvedAccountBrokerCallerIdentity(1000,
          new AccountBrokerCallerIdentity(request.packageName, request.certificateSha256),
          Collections.singleton(request.certificateSha256))) {
    @Override
    protected boolean isBrokerAvailable() {
      return true;
    }

    @Override
    protected AccountBrokerResponse exchangeTrusted(
        AndroidResolvedAccountBrokerCallerIdentity caller, AccountBrokerRequestParcel request) {
      // Echoes the request's nonce, product, audience, app, client and scopes, so the response
      // matches what the client asked for. Expiry is one minute past the wall clock, which is the
      // same clock the client is given.
      return new AccountBrokerResponse("response-" + request.nonce, "token-" + caller.packageName(),
          System.currentTimeMillis() + 60_000L, "subject-1", "account-1", request.productId,
          "session-1", "jti-" + request.nonce, request.resourceAudience, request.appId,
          request.clientId, new LinkedHashSet<>(Arrays.asList(request.scopes)), request.nonce);
    }

    @Override
    protected int getTrustedSessionStatus(AccountSessionReferenceParcel session) {
      // Any session id other than session-1 gets status 0.
      return "session-1".equals(session.accountSessionId) ? status : 0;
    }
  };

  @Test
  public void acquiresOverParcelsAndRechecksTheSession() {
    // A binder of another process: calls reach the service only as parcels, through the proxy.
    Binder remote = new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        // Every transaction goes straight into the delegate, so the proxy's marshalling and the
        // delegate's unmarshalling both run on real parcels.
        return service.onTransact(code, data, reply, flags);
      }
    };
    AccountBrokerPolicy policy = new AccountBrokerPolicy(Collections.singletonList(
        PhoneAndroidAccountBrokerRegistration.create(PhoneAndroidAppIdentity.MEETING_APP_ID,
            "com.example.meeting", Collections.singleton(CERT))));
    AccountBrokerClient client = new AccountBrokerClient(policy,
        AndroidBinderAccountBrokerTransport.fromBinder(remote),
        new InMemoryAccountBrokerReplayStore(), () -> "nonce-0123456789abcdef",
        System::currentTimeMillis);

    AccountAccessSession session = client.acquire(
        new AccountBrokerCallerIdentity("com.example.meeting", CERT), "install-0001",
        PhoneAndroidAppIdentity.minimumBrokerScopes());
    assertEquals("token-com.example.meeting", session.accessToken());
    assertEquals(PhoneAndroidAppIdentity.minimumBrokerScopes(), session.scopes());
    // Only the service's answer changes here, not the session object, yet the next accessToken
    // call fails.
    status = 2;
    assertEquals("ACCOUNT_BROKER_SESSION_REVOKED",
        assertThrows(AccountBrokerException.class, session::accessToken).code());
  }
}
