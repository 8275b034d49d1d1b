/*
 * Calls the native Account HTTP endpoints for OTP, password login, MFA, token refresh, logout,
 * password setup and password reset. Each public method validates its inputs, builds the JSON body
 * by hand with the append helpers, sends it through post, and hands the response body to a result
 * parser inside parse. Input problems throw IllegalArgumentException or NullPointerException
 * before any request is sent. Non-2xx statuses throw PlatformSdkException with an
 * ACCOUNT_NATIVE_HTTP_ code, and malformed responses throw PlatformSdkException with
 * INVALID_ACCOUNT_NATIVE_RESPONSE.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class NativeAccountClient {
  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;

  public NativeAccountClient(PlatformSdkConfig config, PlatformHttpClient http) {
    this.config = Objects.requireNonNull(config, "config");
    this.http = Objects.requireNonNull(http, "http");
  }

  public NativeOtpSendResult sendOtp(String phone, String purpose, String captchaToken) {
    // Delegates with a null region, so the region key is left out of the body.
    return sendOtp(phone, purpose, captchaToken, null);
  }

  public NativeOtpSendResult sendOtp(
      String phone,
      String purpose,
      String captchaToken,
      String region) {
    // The body starts as "{", which the append helpers rely on to decide whether a comma is
    // needed.
    StringBuilder body = new StringBuilder("{");
    append(body, "phone", required(phone, "phone"));
    append(body, "purpose", requireOtpSendPurpose(purpose));
    append(body, "captcha_token", required(captchaToken, "captchaToken"));
    // Product and app ids come from config rather than from the caller, and are escaped like any
    // other value.
    append(body, "product_id", config.productId());
    append(body, "app_id", config.appId());
    // A blank region is trimmed to null and omitted; a non-blank one is sent trimmed.
    appendOptional(body, "region", optional(region));
    body.append("}");
    // post runs inside the parser lambda. parse converts only IllegalArgumentException, so the
    // PlatformSdkException that post throws on a bad status passes through unchanged.
    return parse(
        () -> NativeOtpSendResult.fromJson(
            post("v1/auth/otp/send", body.toString(), null).body()));
  }

  public NativeOtpSendResult forgotPassword(String phone, String captchaToken) {
    // A password reset reuses the OTP send flow with the fixed purpose password_reset.
    return sendOtp(phone, "password_reset", captchaToken, null);
  }

  public NativeOtpSendResult forgotPassword(
      String phone,
      String captchaToken,
      String region) {
    return sendOtp(phone, "password_reset", captchaToken, region);
  }

  public NativeAccountAuthResult verifyOtp(
      String phone,
      String challengeId,
      String code,
      String purpose,
      NativeAccountEndpointContext endpointContext,
      List<NativeAcceptedConsent> acceptedConsents) {
    StringBuilder body = new StringBuilder("{");
    append(body, "phone", required(phone, "phone"));
    append(body, "challenge_id", required(challengeId, "challengeId"));
    append(body, "code", required(code, "code"));
    // Verification allows only login and signup. A password_reset code and challenge are completed
    // through resetPassword instead.
    append(body, "purpose", requireOtpVerifyPurpose(purpose));
    // endpointContext must be non-null here. Its toJson output is inserted as raw JSON, not as a
    // quoted string.
    appendRaw(body, "endpoint_context", requireEndpoint(endpointContext).toJson());
    // At least one consent is required, so a null or empty list throws before any request is sent.
    appendAcceptedConsents(body, acceptedConsents);
    body.append("}");
    return parse(
        () -> NativeAccountAuthResult.fromJson(
            post("v1/auth/otp/verify", body.toString(), null).body()));
  }

  public NativeAccountAuthResult loginWithPassword(
      String phone,
      String password,
      NativeAccountEndpointContext endpointContext,
      List<NativeAcceptedConsent> acceptedConsents) {
    StringBuilder body = new StringBuilder("{");
    append(body, "phone", required(phone, "phone"));
    // The length check counts untrimmed characters, so surrounding spaces count toward the 8 to 32
    // limit.
    append(body, "password", requiredPassword(password, "password"));
    appendRaw(body, "endpoint_context", requireEndpoint(endpointContext).toJson());
    appendAcceptedConsents(body, acceptedConsents);
    body.append("}");
    return parse(
        () -> NativeAccountAuthResult.fromJson(
            post("v1/auth/password/login", body.toString(), null).body()));
  }

  public NativeAccountAuthResult verifyPasswordMfa(
      String phone,
      String challengeId,
      String code,
      NativeAccountEndpointContext endpointContext) {
    // Unlike verifyOtp, this body carries no purpose and no consents, only the challenge and the
    // endpoint context.
    StringBuilder body = new StringBuilder("{");
    append(body, "phone", required(phone, "phone"));
    append(body, "challenge_id", required(challengeId, "challengeId"));
    append(body, "code", required(code, "code"));
    appendRaw(body, "endpoint_context", requireEndpoint(endpointContext).toJson());
    body.append("}");
    return parse(
        () -> NativeAccountAuthResult.fromJson(
            post("v1/auth/password/mfa/verify", body.toString(), null).body()));
  }

  public NativeTokenRefreshResult refresh(String refreshToken) {
    return refresh(refreshToken, null);
  }

  public NativeTokenRefreshResult refresh(String refreshToken, String endpointId) {
    StringBuilder body = new StringBuilder("{");
    append(body, "refresh_token", required(refreshToken, "refreshToken"));
    // session_type and audience are fixed to user and app for every refresh.
    append(body, "session_type", "user");
    append(body, "audience", "app");
    appendOptional(body, "endpoint_id", optional(endpointId));
    body.append("}");
    return parse(
        () -> NativeTokenRefreshResult.fromJson(
            post("v1/auth/token/refresh", body.toString(), null).body()));
  }

  public NativeLogoutResult logout(
      String accessToken,
      String refreshToken,
      boolean allEndpoints) {
    // The access token is sent twice: once as the Bearer header and once as access_token in the
    // body.
    String bearer = required(accessToken, "accessToken");
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Authorization", "Bearer " + bearer);
    StringBuilder body = new StringBuilder("{");
    append(body, "session_type", "user");
    append(body, "audience", "app");
    append(body, "access_token", bearer);
    appendOptional(body, "refresh_token", optional(refreshToken));
    // all_endpoints is written as a raw JSON boolean and only when it is true. False omits the key
    // instead of sending false.
    if (allEndpoints) {
      appendRaw(body, "all_endpoints", "true");
    }
    body.append("}");
    return parse(
        () -> NativeLogoutResult.fromJson(
            post("v1/auth/logout", body.toString(), headers).body()));
  }

  public NativeAccountAuthResult setupPassword(
      String accessToken,
      String password,
      String idempotencyKey,
      List<NativeAcceptedConsent> acceptedConsents) {
    Map<String, String> headers = new LinkedHashMap<>();
    // Setup authenticates through the Bearer header and carries the caller's Idempotency-Key. The
    // body holds only the password and the consents.
    headers.put("Authorization", "Bearer " + required(accessToken, "accessToken"));
    headers.put("Idempotency-Key", required(idempotencyKey, "idempotencyKey"));
    StringBuilder body = new StringBuilder("{");
    append(body, "password", requiredPassword(password, "password"));
    appendAcceptedConsents(body, acceptedConsents);
    body.append("}");
    return parse(
        () -> NativeAccountAuthResult.fromJson(
            post("v1/me/password/setup", body.toString(), headers).body()));
  }

  public NativePasswordResetResult resetPassword(
      String phone,
      String challengeId,
      String code,
      String newPassword,
      NativeAccountEndpointContext endpointContext) {
    StringBuilder body = new StringBuilder("{");
    append(body, "phone", required(phone, "phone"));
    append(body, "challenge_id", required(challengeId, "challengeId"));
    append(body, "code", required(code, "code"));
    append(body, "new_password", requiredPassword(newPassword, "newPassword"));
    // Reset accepts a null endpoint context and then omits the key, unlike login and verify, which
    // require one.
    if (endpointContext != null) {
      appendRaw(body, "endpoint_context", endpointContext.toJson());
    }
    body.append("}");
    return parse(
        () -> NativePasswordResetResult.fromJson(
            post("v1/auth/password/reset", body.toString(), null).body()));
  }

  /**
   * Builds headers from the config's JSON defaults and then applies the extra headers, so an extra
   * header with the same name replaces the default one.
   */
  private PlatformResponse post(String path, String body, Map<String, String> extraHeaders) {
    URI uri = config.resolveAccountPath(path);
    Map<String, String> headers = PlatformRequestHeaders.json(config);
    if (extraHeaders != null) {
      headers.putAll(extraHeaders);
    }
    PlatformResponse response = http.execute(
        new PlatformRequest("POST", uri, headers, body));
    // Any status outside 200 to 299 fails; for example, 401 throws with code
    // ACCOUNT_NATIVE_HTTP_401. The response body is not included in the exception.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new PlatformSdkException(
          response.statusCode(),
          "ACCOUNT_NATIVE_HTTP_" + response.statusCode(),
          "native Account request failed",
          "",
          "");
    }
    return response;
  }

  /**
   * Converts an IllegalArgumentException from the parser into PlatformSdkException with status 0
   * and code INVALID_ACCOUNT_NATIVE_RESPONSE, keeping the parser's message.
   */
  private static <T> T parse(Parser<T> parser) {
    try {
      return parser.parse();
    } catch (IllegalArgumentException exception) {
      throw new PlatformSdkException(
          0,
          "INVALID_ACCOUNT_NATIVE_RESPONSE",
          exception.getMessage(),
          "",
          "");
    }
  }

  /**
   * A local functional interface, so each call site can pass its result parsing as a lambda.
   */
  private interface Parser<T> {
    T parse();
  }

  private static NativeAccountEndpointContext requireEndpoint(
      NativeAccountEndpointContext endpointContext) {
    return Objects.requireNonNull(endpointContext, "endpointContext");
  }

  /**
   * Must be called only on a builder that starts with "{". A length above one means a field is
   * already present and a comma separator is needed. Keys are not escaped, so callers pass fixed
   * literal keys.
   */
  private static void append(StringBuilder body, String key, String value) {
    if (body.length() > 1) {
      body.append(",");
    }
    body.append("\"").append(key).append("\":\"")
        .append(PlatformJson.escape(value)).append("\"");
  }

  private static void appendOptional(StringBuilder body, String key, String value) {
    if (value != null) {
      append(body, key, value);
    }
  }

  /**
   * rawJson is inserted verbatim and must already be valid JSON.
   */
  private static void appendRaw(StringBuilder body, String key, String rawJson) {
    if (body.length() > 1) {
      body.append(",");
    }
    body.append("\"").append(key).append("\":").append(rawJson);
  }

  /**
   * Builds a JSON array from each consent's toJson. A null element throws NullPointerException
   * naming its index, for example acceptedConsents[2].
   */
  private static void appendAcceptedConsents(
      StringBuilder body,
      List<NativeAcceptedConsent> acceptedConsents) {
    if (acceptedConsents == null || acceptedConsents.isEmpty()) {
      throw new IllegalArgumentException(
          "acceptedConsents must contain the current required policies");
    }
    StringBuilder json = new StringBuilder("[");
    for (int index = 0; index < acceptedConsents.size(); index++) {
      if (index > 0) {
        json.append(",");
      }
      json.append(Objects.requireNonNull(
          acceptedConsents.get(index), "acceptedConsents[" + index + "]").toJson());
    }
    appendRaw(body, "accepted_consents", json.append("]").toString());
  }

  private static String requireOtpSendPurpose(String purpose) {
    String checked = required(purpose, "purpose");
    if (!"login".equals(checked)
        && !"signup".equals(checked)
        && !"password_reset".equals(checked)) {
      throw new IllegalArgumentException("unsupported OTP send purpose");
    }
    return checked;
  }

  private static String requireOtpVerifyPurpose(String purpose) {
    String checked = required(purpose, "purpose");
    if (!"login".equals(checked) && !"signup".equals(checked)) {
      throw new IllegalArgumentException("unsupported OTP verify purpose");
    }
    return checked;
  }

  /**
   * Lengths are counted on the untrimmed value: 7 characters throws, while 8 through 32 pass.
   */
  private static String requiredPassword(String value, String name) {
    String checked = required(value, name);
    if (checked.length() < 8 || checked.length() > 32) {
      throw new IllegalArgumentException(name + " length must be between 8 and 32");
    }
    return checked;
  }

  /**
   * Rejects null or whitespace-only values but returns the value untrimmed.
   */
  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }

  /**
   * Unlike required, this returns the trimmed value and maps blank input to null, so
   * appendOptional skips it.
   */
  private static String optional(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
