/*
 * Tests the broker consumer through AccountSessionFactory and AccountBrokerClient. The transport
 * double echoes each request into a response and throws from requireActive for session ids in
 * revoked. The clock and nonce are mutable fields read through suppliers, so a test can move time
 * or change the next nonce between calls. All opens within one test share a single replay store.
 */
package com.platform.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The broker consumer side: a session acquired through a broker transport double. */
public class AccountBrokerClientTest {
  /**
   * A 64-character hex string that the policy registers as the caller's only certificate.
   */
  private static final String CERT = "7e".repeat(32);

  private final Set<String> revoked = new HashSet<>();
  /**
   * Clock read by the client through its supplier; a test advances it to reach token expiry.
   */
  private long now = 1_000_000L;
  /**
   * Returned for every acquire until a test changes it. Reusing it trips the replay store, and the
   * short value is refused.
   */
  private String nonce = "nonce-0123456789abcdef";
  /** Answers each exchange from its request, as the broker service does, with a 2 min token. */
  private final AccountBrokerTransport transport = new AccountBrokerTransport() {
    @Override
    public AccountBrokerResponse exchange(AccountBrokerRequest request) {
      // The token expires 120000 ms after the current now, which the first test reaches by
      // advancing now by exactly that much.
      return new AccountBrokerResponse("response-" + request.nonce(), "token-" + request.nonce(),
          now + 120_000L, "subject-1", "account-1", request.productId(), "session-1",
          "jti-" + request.nonce(), request.resourceAudience(), request.appId(),
          request.clientId(), request.scopes(), request.nonce());
    }

    @Override
    public boolean isAvailable() {
      return true;
    }

    @Override
    public void requireActive(AccountSessionReference session) {
      if (revoked.contains(session.accountSessionId())) {
        throw new AccountBrokerException("ACCOUNT_BROKER_SESSION_REVOKED", "revoked");
      }
    }
  };
  private final AccountBrokerPolicy policy = new AccountBrokerPolicy(Collections.singletonList(
      PhoneAndroidAccountBrokerRegistration.create(PhoneAndroidAppIdentity.LOBSTER_APP_ID,
          "com.example.lobster", Collections.singleton(CERT))));
  private final AccountSessionFactory sessions = new AccountSessionFactory(policy,
      new AccountBrokerClient(policy, transport, new InMemoryAccountBrokerReplayStore(),
          () -> nonce, () -> now));
  private final AccountBrokerCallerIdentity caller =
      new AccountBrokerCallerIdentity("com.example.lobster", CERT);

  @Test
  public void acquiresASessionWhoseTokenEndsWithItsBrokerSession() {
    // Opened with the single openid scope; the session's app id comes from the lobster
    // registration.
    AccountAccessSession session = sessions.open(caller, "install-0001",
        Collections.singleton(PhoneAndroidAppIdentity.SCOPE_OPENID));
    assertEquals("token-" + nonce, session.accessToken());
    assertEquals("phone-lobster-android", session.appId());

    // Revoking session-1 makes the next token read fail even though the token is still within its
    // lifetime.
    revoked.add("session-1");
    assertEquals("ACCOUNT_BROKER_SESSION_REVOKED",
        assertThrows(AccountBrokerException.class, session::accessToken).code());
    // now now equals the expiry and session-1 is still revoked, yet the code is the expiry one, so
    // expiry is reported ahead of revocation.
    now += 120_000L;
    assertEquals("ACCOUNT_ACCESS_TOKEN_EXPIRED",
        assertThrows(AccountBrokerException.class, session::accessToken).code());
  }

  @Test
  public void refusesReplayedNonceAndUnregisteredCallerOrScope() {
    Set<String> scopes = Collections.singleton(PhoneAndroidAppIdentity.SCOPE_OPENID);
    sessions.open(caller, "install-0001", scopes);
    // Same nonce again: the response repeats its id and nonce, which the replay store has already
    // recorded.
    assertEquals("ACCOUNT_BROKER_RESPONSE_REPLAYED", assertThrows(AccountBrokerException.class,
        () -> sessions.open(caller, "install-0001", scopes)).code());
    nonce = "short";
    assertEquals("ACCOUNT_BROKER_NONCE_UNAVAILABLE", assertThrows(AccountBrokerException.class,
        () -> sessions.open(caller, "install-0001", scopes)).code());

    // The right package with the wrong certificate matches no registration.
    assertEquals("ACCOUNT_BROKER_CALLER_NOT_REGISTERED", assertThrows(AccountBrokerException.class,
        () -> sessions.open(new AccountBrokerCallerIdentity("com.example.lobster", "00".repeat(32)),
            "install-0001", scopes)).code());
    // A scope outside what the policy allows this caller is denied.
    assertEquals("ACCOUNT_BROKER_SCOPE_DENIED", assertThrows(AccountBrokerException.class,
        () -> sessions.open(caller, "install-0001", Collections.singleton("analytics.write")))
        .code());
  }
}
