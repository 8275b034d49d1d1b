/*
 * Acts as the Lingban entry point to the platform SDK. It holds one config, HTTP client,
 * access-token provider and attestation provider. Each accessor builds a new feature client from
 * these on every call: account, native account, consent, commerce, relationships, capabilities or
 * AI. The convenience methods delegate to those clients. They fix Lingban values such as the OTP
 * purpose, capability codes and audio options, and they reject SKUs or capabilities Lingban does
 * not allow before any request is sent. The static config factories set the lingban product id
 * that LingbanRelationshipClient checks on every request.
 */
package com.platform.sdk.lingban;

import com.platform.sdk.ai.AiRealtimeClient;
import com.platform.sdk.ai.AiRealtimeSession;
import com.platform.sdk.ai.AiRealtimeSessionListener;
import com.platform.sdk.ai.AiRequest;
import com.platform.sdk.ai.AiRequestClient;
import com.platform.sdk.ai.AiRequestResult;
import com.platform.sdk.ai.CapabilitySnapshotClient;
import com.platform.sdk.ai.RealtimeGrant;
import com.platform.sdk.ai.RealtimeGrantRequest;
import com.platform.sdk.ai.RealtimeSessionOptions;
import com.platform.sdk.auth.NativeAcceptedConsent;
import com.platform.sdk.auth.NativeAccountAuthResult;
import com.platform.sdk.auth.NativeAccountClient;
import com.platform.sdk.auth.NativeAccountEndpointContext;
import com.platform.sdk.auth.NativeLogoutResult;
import com.platform.sdk.auth.NativeOtpSendResult;
import com.platform.sdk.auth.NativePasswordResetResult;
import com.platform.sdk.auth.NativeTokenRefreshResult;
import com.platform.sdk.auth.PlatformClientBffAuthClient;
import com.platform.sdk.commerce.CommerceClient;
import com.platform.sdk.commerce.CommerceModels;
import com.platform.sdk.consent.AccountConsentClient;
import com.platform.sdk.core.LingbanAndroidAppIdentity;
import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformEnvironmentManifest;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformWebSocketClient;

import java.net.URI;
import java.util.List;
import java.util.Objects;

public final class LingbanProductClient {
  /**
   * Canonical membership SKU codes. canonicalMembershipSku accepts exactly these four strings, and
   * canonicalGiftSku accepts only the two month passes.
   */
  public static final String STANDARD_MONTHLY_CONTINUOUS = "LINGBAN_STANDARD_MONTHLY_CONTINUOUS";
  public static final String PRO_MONTHLY_CONTINUOUS = "LINGBAN_PRO_MONTHLY_CONTINUOUS";
  public static final String STANDARD_MONTH_PASS = "LINGBAN_STANDARD_MONTH_PASS";
  public static final String PRO_MONTH_PASS = "LINGBAN_PRO_MONTH_PASS";

  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;
  private final PlatformAccessTokenProvider tokens;
  private final PlatformAppAttestationProvider attestation;

  /**
   * requireMobileBinding runs on config right after config's own null check, and before http,
   * tokens and attestation are null-checked.
   */
  public LingbanProductClient(PlatformSdkConfig config, PlatformHttpClient http, PlatformAccessTokenProvider tokens, PlatformAppAttestationProvider attestation) {
    this.config = Objects.requireNonNull(config, "config");
    LingbanAndroidAppIdentity.requireMobileBinding(this.config);
    this.http = Objects.requireNonNull(http, "http");
    this.tokens = Objects.requireNonNull(tokens, "tokens");
    this.attestation = Objects.requireNonNull(attestation, "attestation");
  }

  /** Creates a client using the access tokens of a native account session provider. */
  public LingbanProductClient(
      PlatformSdkConfig config,
      PlatformHttpClient http,
      LingbanNativeAccountSessionProvider nativeAccount,
      PlatformAppAttestationProvider attestation) {
    // currentAccessTokens() is called once here, so the client keeps the provider returned at
    // construction and never asks the session provider again. A null nativeAccount fails with a
    // NullPointerException naming it.
    this(
        config,
        http,
        Objects.requireNonNull(nativeAccount, "nativeAccount").currentAccessTokens(),
        attestation);
  }

  /**
   * Builds a config with product id lingban and client and app id lingban-android, taking
   * endpoints from the manifest.
   */
  public static PlatformSdkConfig config(PlatformEnvironmentManifest manifest, String installationId) {
    return PlatformSdkConfig.builder()
        .productId("lingban")
        .clientId("lingban-android")
        .appId("lingban-android")
        .installationId(installationId)
        .environment(manifest)
        .build();
  }

  /**
   * Same identity fields as the manifest overload, but each base URL is given directly instead of
   * coming from an environment manifest.
   */
  public static PlatformSdkConfig config(
      URI bffBaseUrl,
      URI accountBaseUrl,
      URI issuerUrl,
      URI realtimeBaseUrl,
      String installationId) {
    return PlatformSdkConfig.builder()
        .productId("lingban")
        .clientId("lingban-android")
        .appId("lingban-android")
        .installationId(installationId)
        .bffBaseUrl(bffBaseUrl)
        .accountBaseUrl(accountBaseUrl)
        .issuerUrl(issuerUrl)
        .realtimeBaseUrl(realtimeBaseUrl)
        .build();
  }

  /**
   * Each call builds a new client from the shared fields; nothing is cached, so callers may keep
   * the result or call again.
   */
  public PlatformClientBffAuthClient account() {
    return new PlatformClientBffAuthClient(config, http, tokens, attestation);
  }

  /** Returns the native account client for Lingban. */
  public NativeAccountClient nativeAccount() {
    // Unlike the other accessors, the native account client gets only config and http, so the
    // tokens and attestation fields are not passed to it. Where a call needs a session token, the
    // caller passes it as an argument.
    return new NativeAccountClient(config, http);
  }

  public NativeOtpSendResult sendLoginOtp(String phone, String captchaToken) {
    // Fixes the OTP purpose to login. forgotPassword uses a separate client method rather than a
    // purpose string.
    return nativeAccount().sendOtp(phone, "login", captchaToken);
  }

  public NativeAccountAuthResult verifyLoginOtp(
      String phone,
      String challengeId,
      String otpCode,
      NativeAccountEndpointContext context,
      List<NativeAcceptedConsent> consents) {
    // Uses the same login purpose as sendLoginOtp, pairing with the challengeId that call
    // returned.
    return nativeAccount().verifyOtp(phone, challengeId, otpCode, "login", context, consents);
  }

  public NativeAccountAuthResult loginWithPassword(
      String account,
      String password,
      NativeAccountEndpointContext context,
      List<NativeAcceptedConsent> consents) {
    return nativeAccount().loginWithPassword(account, password, context, consents);
  }

  public NativeTokenRefreshResult refreshAccountSession(
      String refreshToken,
      String endpointId) {
    // The refresh token and endpoint id come from the caller; the tokens provider held by this
    // client is neither read nor passed along.
    return nativeAccount().refresh(refreshToken, endpointId);
  }

  public NativeLogoutResult logout(
      String accessToken,
      String refreshToken,
      boolean allDevices) {
    // allDevices is forwarded unchanged, and both tokens come from the arguments, not from the
    // tokens field.
    return nativeAccount().logout(accessToken, refreshToken, allDevices);
  }

  public NativeAccountAuthResult setupPassword(
      String accessToken,
      String password,
      String idempotencyKey,
      List<NativeAcceptedConsent> consents) {
    return nativeAccount().setupPassword(accessToken, password, idempotencyKey, consents);
  }

  public NativeOtpSendResult forgotPassword(String phone, String captchaToken) {
    return nativeAccount().forgotPassword(phone, captchaToken);
  }

  public NativePasswordResetResult resetPassword(
      String phone,
      String challengeId,
      String otpCode,
      String newPassword,
      NativeAccountEndpointContext context) {
    return nativeAccount().resetPassword(phone, challengeId, otpCode, newPassword, context);
  }

  public AccountConsentClient consent() {
    return new AccountConsentClient(config, http, tokens, attestation);
  }

  public CommerceClient commerce() {
    return new CommerceClient(config, http, tokens, attestation);
  }

  /**
   * The relationship client runs the mobile-binding check on config again and checks the lingban
   * product id on each request.
   */
  public LingbanRelationshipClient relationships() {
    return new LingbanRelationshipClient(config, http, tokens, attestation);
  }

  public CommerceModels.MembershipQuote quoteMembershipChange(String targetSkuCode, String idempotencyKey) {
    // The SKU is checked before the commerce client is built, so an unsupported code throws
    // IllegalArgumentException without any network call.
    return commerce().quoteMembershipChange(canonicalMembershipSku(targetSkuCode), idempotencyKey);
  }

  public CommerceModels.OrderResult changeMembership(String quoteId, String paymentChannel, String idempotencyKey) {
    // quoteId and paymentChannel pass through unchecked; SKU validation happens only when the
    // quote is created.
    return commerce().createMembershipChangeOrder(quoteId, paymentChannel, idempotencyKey);
  }

  public CommerceModels.MembershipSnapshot membership() {
    return commerce().membership();
  }

  public CommerceModels.MembershipSnapshot cancelMembershipAutoRenewal(String idempotencyKey) {
    return commerce().cancelMembershipAutoRenewal(idempotencyKey);
  }

  public CommerceModels.MembershipQuote quoteMembershipGift(
      String relationId, String passSkuCode, String idempotencyKey) {
    // Gift quotes accept only the two month-pass SKUs, so a continuous monthly SKU is refused here
    // even though quoteMembershipChange accepts it.
    return commerce().quoteLingbanMembershipGift(
        relationId, canonicalGiftSku(passSkuCode), idempotencyKey);
  }

  public CommerceModels.OrderResult purchaseMembershipGift(
      String quoteId, String paymentChannel, String idempotencyKey) {
    // Uses the Lingban-specific gift order call rather than createMembershipChangeOrder.
    return commerce().createLingbanMembershipGiftOrder(
        quoteId, paymentChannel, idempotencyKey);
  }

  public CommerceModels.Subscription subscription() {
    return commerce().subscription();
  }

  public CommerceModels.Subscription cancelSubscription(String reason, String idempotencyKey) {
    return commerce().cancelSubscription(reason, idempotencyKey);
  }

  public CommerceModels.LingbanWalletSummary wallet() {
    return commerce().lingbanWallet();
  }

  /**
   * Compares exactly and case-sensitively against the four constants. Null or a lower-cased code
   * fails every equals and throws. The input is returned unchanged, so this only filters.
   */
  private static String canonicalMembershipSku(String targetSkuCode) {
    if (!STANDARD_MONTHLY_CONTINUOUS.equals(targetSkuCode)
        && !PRO_MONTHLY_CONTINUOUS.equals(targetSkuCode)
        && !STANDARD_MONTH_PASS.equals(targetSkuCode)
        && !PRO_MONTH_PASS.equals(targetSkuCode)) {
      throw new IllegalArgumentException("Lingban membership supports only canonical Standard or Pro SKUs");
    }
    return targetSkuCode;
  }

  /**
   * Null, or any code other than the two month passes, throws; for example PRO_MONTHLY_CONTINUOUS
   * is refused.
   */
  private static String canonicalGiftSku(String passSkuCode) {
    if (!STANDARD_MONTH_PASS.equals(passSkuCode) && !PRO_MONTH_PASS.equals(passSkuCode)) {
      throw new IllegalArgumentException(
          "Lingban membership gifts support only Standard or Pro month passes");
    }
    return passSkuCode;
  }

  public CapabilitySnapshotClient capabilities() {
    return new CapabilitySnapshotClient(config, http, tokens, attestation);
  }

  public AiRequestClient aiRequests() {
    return new AiRequestClient(config, http, tokens, attestation);
  }

  public AiRequestResult requestLlm(AiRequest request) {
    // requireNonNull runs before the capability check, so a null request gives a
    // NullPointerException. Any capabilityCode other than llm_chat throws a 400
    // PlatformSdkException and no request is sent.
    if (!"llm_chat".equals(Objects.requireNonNull(request, "request").capabilityCode())) {
      throw unavailable("LINGBAN_AI_CAPABILITY_UNAVAILABLE", "Lingban request-response AI only supports LLM");
    }
    return aiRequests().request(request);
  }

  public AiRealtimeClient realtimeAi() {
    return new AiRealtimeClient(config, http, tokens, attestation);
  }

  public RealtimeGrant requestTtsGrant(String sceneCode, String deviceId, String requestId, String idempotencyKey, String audioFormat, int sampleRateHz) {
    // Fixes capability tts_synthesize and voice policy default; audio format and sample rate come
    // from the caller and are not checked here.
    return realtimeAi().requestGrant(RealtimeGrantRequest.builder()
        .sceneCode(sceneCode).deviceId(deviceId).requestId(requestId).idempotencyKey(idempotencyKey)
        .capabilityCode("tts_synthesize")
        .options(RealtimeSessionOptions.builder().voicePolicyCode("default").audioFormat(audioFormat).sampleRateHz(sampleRateHz).build())
        .build());
  }

  public RealtimeGrant requestAsrGrant(String sceneCode, String deviceId, String requestId, String idempotencyKey) {
    // Unlike TTS, the ASR grant always asks for 16-bit little-endian PCM at 16000 Hz, whatever the
    // caller needs.
    return realtimeAi().requestGrant(RealtimeGrantRequest.builder()
        .sceneCode(sceneCode).deviceId(deviceId).requestId(requestId).idempotencyKey(idempotencyKey)
        .capabilityCode("asr_stream")
        .options(RealtimeSessionOptions.builder().audioFormat("pcm_s16le").sampleRateHz(16000).build())
        .build());
  }

  public AiRealtimeSession openRealtimeSession(RealtimeGrant grant, PlatformWebSocketClient webSockets, AiRealtimeSessionListener listener) {
    // Each call builds a new realtime client. The session is opened with the grant passed in, such
    // as one from requestTtsGrant or requestAsrGrant, and with the caller's WebSocket client.
    return realtimeAi().openSession(grant, webSockets, listener);
  }

  public void meeting() {
    // Always throws; there is no path that returns.
    throw unavailable("LINGBAN_MEETING_UNAVAILABLE", "Lingban Meeting is unavailable in this SDK surface");
  }

  /**
   * Returns the exception rather than throwing it, so call sites write throw unavailable(...).
   * Status 400 is set even though no HTTP exchange took place, and the request and trace ids are
   * left empty.
   */
  private static PlatformSdkException unavailable(String code, String message) {
    return new PlatformSdkException(400, code, message, "", "");
  }
}
