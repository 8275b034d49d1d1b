package com.platform.sdk.auth;

import static com.platform.sdk.TestHttp.field;
import static com.platform.sdk.TestHttp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Native account jobs through NativeAccountClient, against an account server double. */
public class NativeAccountClientTest {
  private static final String PHONE = "+8613800138000";

  private final PlatformSdkConfig config =
      TestHttp.config("phone", "phone-android", "phone-account-android");
  /** The server's state: codes and phones by challenge id, passwords by phone, phones by token. */
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, String> challengePhones = new HashMap<>();
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private int issued;
  private final TestHttp http = new TestHttp()
      .on("POST", "/v1/auth/otp/send", this::sendOtp)
      .on("POST", "/v1/auth/otp/verify", r -> codeMatches(r)
          ? session(field(r, "phone"), !passwords.containsKey(field(r, "phone")))
          : json(400, "{}"))
      .on("POST", "/v1/auth/password/login", r ->
          field(r, "password").equals(passwords.get(field(r, "phone")))
              ? session(field(r, "phone"), false) : json(401, "{}"))
      .on("POST", "/v1/me/password/setup", r -> {
        passwords.put(tokens.get(bearer(r)), field(r, "password"));
        return session(tokens.get(bearer(r)), false);
      })
      .on("POST", "/v1/auth/token/refresh", r -> tokens.containsKey(field(r, "refresh_token"))
          ? session(tokens.remove(field(r, "refresh_token")), false) : json(401, "{}"))
      .on("POST", "/v1/auth/logout", r -> {
        boolean known = tokens.remove(bearer(r)) != null
            && tokens.remove(field(r, "refresh_token")) != null;
        return json(200, "{'revoked':%s,'scope':'endpoint','revoked_count':%d}", known, known ? 1 : 0);
      })
      .on("POST", "/v1/auth/password/reset", r -> {
        if (!codeMatches(r)) return json(400, "{}");
        passwords.put(field(r, "phone"), field(r, "new_password"));
        return json(200, "{'reset':true,'next_action':'login'}");
      });
  private final NativeAccountClient client = new NativeAccountClient(config, http);
  private final NativeAccountEndpointContext context =
      NativeAccountEndpointContext.builder(config, "mobile_app", "android").build();
  private final List<NativeAcceptedConsent> consents = Collections.singletonList(
      new NativeAcceptedConsent("phone", "account", "terms", "v1", "ab".repeat(32)));

  @Test
  public void otpSignupSetsPasswordThenLogsOut() {
    NativeOtpSendResult sent = client.sendOtp(PHONE, "signup", "captcha-1");
    assertEquals("captcha-1", field(http.last(), "captcha_token"));
    NativeAccountAuthResult signedUp = client.verifyOtp(
        PHONE, sent.challengeId(), codes.get(sent.challengeId()), "signup", context, consents);
    assertEquals(Boolean.TRUE, signedUp.requiresPasswordSetup());
    assertEquals("mobile_app", PlatformJson.stringField(
        PlatformJson.objectField(http.last().body(), "endpoint_context"), "endpoint_type"));

    String access = signedUp.tokens().accessToken();
    NativeAccountAuthResult setUp = client.setupPassword(access, "secret123", "idem-0001", consents);
    assertEquals("idem-0001", http.last().headers().get("Idempotency-Key"));
    assertEquals("secret123", passwords.get(PHONE));

    NativeLogoutResult out = client.logout(
        setUp.tokens().accessToken(), setUp.tokens().refreshToken(), false);
    assertTrue(out.revoked());
    assertEquals(1, out.revokedCount());
  }

  @Test
  public void passwordLoginRefreshesAndResetReplacesThePassword() {
    passwords.put(PHONE, "oldpass12");
    NativeAccountAuthResult login = client.loginWithPassword(PHONE, "oldpass12", context, consents);
    NativeTokenRefreshResult refreshed = client.refresh(login.tokens().refreshToken(), "endpoint-1");
    assertEquals("endpoint-1", field(http.last(), "endpoint_id"));
    assertNotEquals(login.tokens().accessToken(), refreshed.tokens().accessToken());
    // A refresh token is spent by its use.
    assertEquals("ACCOUNT_NATIVE_HTTP_401", assertThrows(PlatformSdkException.class,
        () -> client.refresh(login.tokens().refreshToken())).code());

    NativeOtpSendResult sent = client.forgotPassword(PHONE, "captcha-2");
    assertEquals("password_reset", field(http.last(), "purpose"));
    assertTrue(client.resetPassword(PHONE, sent.challengeId(), codes.get(sent.challengeId()),
        "newpass12", null).reset());
    assertEquals("ACCOUNT_NATIVE_HTTP_401", assertThrows(PlatformSdkException.class,
        () -> client.loginWithPassword(PHONE, "oldpass12", context, consents)).code());
    assertEquals(login.accountId(),
        client.loginWithPassword(PHONE, "newpass12", context, consents).accountId());
  }

  @Test
  public void refusesBadInputBeforeSendingAndBadRepliesAfter() {
    NativeOtpSendResult sent = client.sendOtp(PHONE, "login", "captcha-3");
    int sentCount = http.requests.size();
    assertThrows(IllegalArgumentException.class, () -> client.verifyOtp(
        PHONE, sent.challengeId(), "000000", "password_reset", context, consents));
    assertThrows(IllegalArgumentException.class, () -> client.verifyOtp(
        PHONE, sent.challengeId(), "000000", "login", context, Collections.emptyList()));
    assertThrows(IllegalArgumentException.class,
        () -> client.loginWithPassword(PHONE, "short", context, consents));
    assertEquals(sentCount, http.requests.size());

    assertEquals("ACCOUNT_NATIVE_HTTP_400", assertThrows(PlatformSdkException.class,
        () -> client.verifyOtp(PHONE, sent.challengeId(), "000000", "login", context, consents))
        .code());
    http.on("POST", "/v1/auth/otp/send", r -> json(200, "{'challenge_id':'c','extra':1}"));
    assertEquals("INVALID_ACCOUNT_NATIVE_RESPONSE", assertThrows(PlatformSdkException.class,
        () -> client.sendOtp(PHONE, "login", "captcha-4")).code());
  }

  private PlatformResponse sendOtp(PlatformRequest request) {
    String challengeId = "challenge-" + ++issued;
    codes.put(challengeId, String.valueOf(654321 - issued));
    challengePhones.put(challengeId, field(request, "phone"));
    return json(200, "{'challenge_id':'%s','delivery_channel':'sms','expires_in':300,"
        + "'phone_masked':'***%s'}", challengeId, field(request, "phone").substring(10));
  }

  private boolean codeMatches(PlatformRequest request) {
    String challengeId = field(request, "challenge_id");
    return field(request, "code").equals(codes.remove(challengeId))
        && field(request, "phone").equals(challengePhones.get(challengeId));
  }

  private PlatformResponse session(String phone, boolean needsPassword) {
    String access = "access-" + ++issued;
    String refresh = "refresh-" + issued;
    tokens.put(access, phone);
    tokens.put(refresh, phone);
    return json(200, "{'account_id':'account-%s','requires_password_setup':%s,'tokens':{"
        + "'access_token':'%s','refresh_token':'%s','expires_in':900,'token_type':'Bearer'}}",
        phone.substring(1), needsPassword, access, refresh);
  }

  private static String bearer(PlatformRequest request) {
    return request.headers().get("Authorization").substring("Bearer ".length());
  }
}
