/*
 * Drives the OIDC flow end to end against in-process doubles. The coordinator begins an
 * authorization with PKCE and consumes the redirect. An anonymous token service checks the grant's
 * verifier against the recorded challenge and returns tokens, and the lifecycle stores, refreshes
 * and revokes them. The mutable `now` field is read at call time by the verifier, the
 * coordinator's generators, the token provider and idToken, so advancing it moves every clock at
 * once. The HTTP double publishes a JWKS built from the class's key pair, and idToken signs with
 * its private half, so the verifier accepts those tokens only while they are unaltered and
 * unexpired.
 */
package com.platform.sdk.auth;

import static com.platform.sdk.TestHttp.json;
import static com.platform.sdk.TestHttp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformBase64Url;
import com.platform.sdk.core.PlatformSdkConfig;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * OIDC authorization code with PKCE, the session lifecycle over a caller's token service, and ID
 * tokens signed here and verified against a JWKS endpoint double.
 */
public class OidcSessionTest {
  private static final URI REDIRECT = URI.create("com.example.lingban:/oauth/callback");
  /**
   * Static, so the 2048-bit key generation runs once per class. The JWKS double and idToken both
   * read it, which keeps the published key and the signing key paired.
   */
  private static final KeyPair KEYS = rsaKeys();

  private final PlatformSdkConfig config =
      TestHttp.config("lingban", "lingban-android", "lingban-android");
  /**
   * Test clock in epoch milliseconds. It is not final so tests can advance it, and every lambda
   * below reads the field when it runs rather than copying it.
   */
  private long now = 1_700_000_000_000L;
  /**
   * Publishes exactly one RSA signing key, with kid k1, and its modulus and exponent
   * base64url-encoded, so a token naming any other kid finds no key here.
   */
  private final TestHttp http = new TestHttp().on("GET",
      "/realms/platform/protocol/openid-connect/certs", r -> json(200,
          "{'keys':[{'kty':'RSA','use':'sig','alg':'RS256','kid':'k1','n':'%s','e':'%s'}]}",
          base64Url(((RSAPublicKey) KEYS.getPublic()).getModulus()),
          base64Url(((RSAPublicKey) KEYS.getPublic()).getPublicExponent())));
  /**
   * The verifier takes its clock from the field, so ID token expiry follows the test's `now`.
   */
  private final OidcJwksIdTokenVerifier verifier = new OidcJwksIdTokenVerifier(http, () -> now);
  /**
   * State, nonce and verifier all derive from `now`, so each begin at a different clock value gets
   * different values. At the starting clock the verifier string is 49 characters long.
   */
  private final OidcAuthorizationCoordinator coordinator = new OidcAuthorizationCoordinator(
      config, new InMemoryOidcTransactionStore(), () -> "state-" + now, () -> "nonce-" + now,
      () -> PkceChallenge.fromVerifier("verifier-" + now + "-0123456789abcdefghijklmnop"));

  @Test
  public void authorizesWithPkceThenKeepsRefreshesAndEndsTheSession() {
    // begin records a transaction under its state and returns a request whose URI carries the
    // client id and the S256 challenge.
    URI authorize = coordinator.begin(REDIRECT, now).authorizationRequest().uri();
    assertEquals("lingban-android", query(authorize, "client_id"));
    assertEquals("S256", query(authorize, "code_challenge_method"));
    // The authorization server answers the browser with a code, bound to the challenge.
    String challenge = query(authorize, "code_challenge");
    // The callback arrives one second after begin, with the state that begin issued, and yields
    // the code together with the verifier and nonce the exchange needs.
    OidcAuthorizationCode code = coordinator.consumeCallback(URI.create(
        REDIRECT + "?code=code-1&state=" + query(authorize, "state")), now + 1_000L);

    InMemoryTokenStore store = new InMemoryTokenStore();
    AtomicReference<String> revoked = new AtomicReference<>();
    OidcTokenService tokenService = new OidcTokenService() {
      @Override
      public void exchange(OidcAuthorizationCode grant, OidcTokenServiceCallback callback) {
        // Recomputes the challenge from the grant's verifier, so the exchange succeeds only when
        // the coordinator kept the same verifier it advertised.
        if (!PkceChallenge.fromVerifier(grant.verifier()).challenge().equals(challenge)) {
          callback.onError(new IllegalStateException("invalid_grant"));
          return;
        }
        // The access token expires 300,000 ms after `now`, the same five minutes as the ID token's
        // exp. The ID token carries the grant's nonce, so the lifecycle's nonce check passes.
        callback.onSuccess(new OidcTokenServiceResponse("access-1", now + 300_000L,
            "refresh-1", idToken(grant.nonce(), "jti-1", "k1"), "Bearer", "openid"));
      }

      @Override
      public void refresh(String refreshToken, String scope, OidcTokenServiceCallback callback) {
        // The refresh response carries no new refresh token and no ID token. The assertion after
        // refresh shows that the stored refresh-1 is kept.
        callback.onSuccess(new OidcTokenServiceResponse(
            "access-2", now + 300_000L, null, null, "Bearer", null));
      }

      @Override
      public void revoke(String refreshToken) {
        // Records which refresh token the lifecycle asked to revoke.
        revoked.set(refreshToken);
      }
    };
    OidcSessionLifecycle lifecycle = new OidcSessionLifecycle(config, store, verifier, tokenService);
    TokenStoreAccessTokenProvider tokens = new TokenStoreAccessTokenProvider(store, () -> now);
    Callbacks callbacks = new Callbacks();

    // Exchanges the code, verifies the ID token and stores the tokens. It reports the token set
    // through onSuccess, and the account id comes from the ID token's account_id claim.
    lifecycle.complete(code, callbacks);
    assertEquals("account-1", callbacks.tokens.accountId());
    assertEquals("access-1", tokens.accessToken());
    // Advancing exactly 300,000 ms puts the clock at the access token's expiry. The provider
    // already treats that instant as expired and asks for a refresh.
    now += 300_000L;
    assertEquals("OIDC_REFRESH_REQUIRED",
        assertThrows(OidcException.class, tokens::accessToken).code());
    // Refreshes with the stored refresh token and stores access-2 alongside the kept refresh-1.
    lifecycle.refresh(callbacks);
    assertEquals("access-2", tokens.accessToken());
    assertEquals("refresh-1", store.load().refreshToken());

    // Passes the stored refresh token to revoke and clears the store, so the provider then reports
    // that no session exists.
    lifecycle.revokeAndClear(callbacks);
    assertEquals("refresh-1", revoked.get());
    assertEquals("AUTH_SESSION_REQUIRED",
        assertThrows(OidcException.class, tokens::accessToken).code());
  }

  @Test
  public void refusesReplayedExpiredMismatchedAndErrorCallbacks() {
    // The first callback consumes the transaction, so replaying the identical URI finds no
    // transaction for its state.
    String state = coordinator.begin(REDIRECT, now).state();
    URI callback = URI.create(REDIRECT + "?code=code-1&state=" + state);
    coordinator.consumeCallback(callback, now);
    assertEquals("OIDC_STATE_MISMATCH", assertThrows(OidcException.class,
        () -> coordinator.consumeCallback(callback, now)).code());

    // Pre-incrementing `now` gives this begin its own state. Answering 600,001 ms later falls
    // outside the transaction's lifetime.
    String late = coordinator.begin(REDIRECT, ++now).state();
    assertEquals("OIDC_TRANSACTION_EXPIRED", assertThrows(OidcException.class,
        () -> coordinator.consumeResponse(late, "code-2", now + 600_001L)).code());
    String other = coordinator.begin(REDIRECT, ++now).state();
    // The callback's scheme differs from the redirect recorded at begin.
    assertEquals("OIDC_REDIRECT_MISMATCH", assertThrows(OidcException.class,
        () -> coordinator.consumeCallback(URI.create(
            "com.example.other:/oauth/callback?code=c&state=" + other), now)).code());
    // An error parameter is refused as an authorization error even though its state is valid.
    assertEquals("OIDC_AUTHORIZATION_ERROR", assertThrows(OidcException.class,
        () -> coordinator.consumeCallback(URI.create(
            REDIRECT + "?error=access_denied&state=" + other), now)).code());
    // The failed callbacks above have already used up the transaction for `other`, so a code for
    // that state is now refused as a state mismatch.
    assertEquals("OIDC_STATE_MISMATCH", assertThrows(OidcException.class,
        () -> coordinator.consumeResponse(other, "code-3", now)).code());
  }

  @Test
  public void consumesAResponseForARedirectWithItsOwnQuery() {
    // consumeResponse takes the state and code directly, so a redirect that carries its own query
    // still resolves by state alone.
    String state = coordinator.begin(URI.create(REDIRECT + "?app=phone"), now).state();
    assertEquals("code-1", coordinator.consumeResponse(state, "code-1", now).code());
  }

  @Test
  public void verifiesRs256IdTokensAgainstTheJwks() {
    // A correctly signed token with the matching nonce verifies and exposes its account_session_id
    // claim.
    assertEquals("session-1",
        verifier.verify(idToken("n-1", "jti-1", "k1"), config, "n-1").accountSessionId());

    // Splits the token into header, claims and signature. It then swaps account_id inside the
    // claims while keeping the old signature, which no longer covers the changed claims.
    String[] parts = idToken("n-1", "jti-1", "k1").split("\\.");
    String altered = parts[0] + "." + PlatformBase64Url.encodeUtf8(
        PlatformBase64Url.decodeUtf8(parts[1]).replace("account-1", "account-2")) + "." + parts[2];
    assertEquals("id_token signature is invalid", assertThrows(OidcException.class,
        () -> verifier.verify(altered, config, "n-1")).getMessage());
    // An otherwise valid token is refused when the expected nonce differs.
    assertEquals("INVALID_ID_TOKEN", assertThrows(OidcException.class,
        () -> verifier.verify(idToken("n-1", "jti-1", "k1"), config, "n-2")).code());
    // An unknown key id reloads the key set once before the token is refused.
    int fetched = http.requests.size();
    // The double serves only k1, so k2 is still unknown after the reload.
    assertEquals("id_token signing key was not found", assertThrows(OidcException.class,
        () -> verifier.verify(idToken("n-1", "jti-1", "k2"), config, "n-1")).getMessage());
    // Exactly one extra JWKS request is made for the unknown kid.
    assertEquals(fetched + 1, http.requests.size());
    // Built before the clock moves, so its exp is 300 s after the current second.
    String token = idToken("n-1", "jti-1", "k1");
    // Advancing 300,000 ms makes `now / 1000` equal exp, and the token is already refused at that
    // second.
    now += 300_000L;
    assertEquals("id_token is expired", assertThrows(OidcException.class,
        () -> verifier.verify(token, config, "n-1")).getMessage());
  }

  /** An ID token for account-1 signed with the test key, valid for five minutes from now. */
  private String idToken(String nonce, String jti, String keyId) {
    // JWT times are whole seconds. Integer division drops the milliseconds, so 1,700,000,000,999
    // ms gives 1,700,000,000.
    long seconds = now / 1000L;
    String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + keyId + "\"}";
    // Written with single quotes for readability and then turned into valid JSON by replacing them
    // with double quotes. The issuer comes from the config, and exp is iat plus 300.
    String claims = String.format("{'iss':'%s','sub':'user-1','azp':'lingban-android',"
        + "'aud':['account-platform','lingban-android'],'nonce':'%s','exp':%d,'iat':%d,"
        + "'account_id':'account-1','product_id':'lingban','app_id':'lingban-android',"
        + "'account_session_id':'session-1','jti':'%s'}",
        config.issuerUrl(), nonce, seconds + 300L, seconds, jti).replace('\'', '"');
    // The signing input is the base64url header and claims joined by a dot, signed as ASCII bytes.
    // The signature is appended as the third segment.
    String input = PlatformBase64Url.encodeUtf8(header) + "." + PlatformBase64Url.encodeUtf8(claims);
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(KEYS.getPrivate());
      signature.update(input.getBytes(StandardCharsets.US_ASCII));
      return input + "." + PlatformBase64Url.encode(signature.sign());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * toByteArray gives big-endian two's complement, which can start with a zero byte when the top
   * bit is set. The bytes are encoded as they are.
   */
  private static String base64Url(BigInteger value) {
    return PlatformBase64Url.encode(value.toByteArray());
  }

  private static KeyPair rsaKeys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Keeps the session's last tokens; fails on any error. */
  private static final class Callbacks implements OidcSessionCallback, OidcLogoutCallback {
    /**
     * The last token set reported by onSuccess. onComplete resets it to null.
     */
    TokenSet tokens;

    @Override
    public void onSuccess(TokenSet tokens) {
      this.tokens = tokens;
    }

    @Override
    public void onComplete() {
      tokens = null;
    }

    @Override
    public void onError(RuntimeException exception) {
      // Rethrowing as AssertionError from inside the lifecycle call makes any reported error fail
      // the test at that call.
      throw new AssertionError(exception);
    }
  }
}
