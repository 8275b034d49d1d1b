/*
 * Parses the Account service's authentication response into an immutable result. Only accountId is
 * required. Tokens, endpoint id, challenge id, next action and the password-setup flag may each be
 * absent and are then null, except mfaRequired, which falls back to false.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativeAccountAuthResult {
  private final String accountId;
  private final String endpointId;
  private final NativeAccountTokenPair tokens;
  private final boolean mfaRequired;
  private final String challengeId;
  private final String nextAction;
  /**
   * Boxed so that an absent requires_password_setup stays null instead of becoming false, which
   * lets callers tell "not sent" from "false".
   */
  private final Boolean requiresPasswordSetup;

  NativeAccountAuthResult(
      String accountId,
      String endpointId,
      NativeAccountTokenPair tokens,
      boolean mfaRequired,
      String challengeId,
      String nextAction,
      Boolean requiresPasswordSetup) {
    this.accountId = required(accountId, "accountId");
    this.endpointId = endpointId;
    this.tokens = tokens;
    this.mfaRequired = mfaRequired;
    this.challengeId = challengeId;
    this.nextAction = nextAction;
    this.requiresPasswordSetup = requiresPasswordSetup;
  }

  public String accountId() {
    return accountId;
  }

  public String endpointId() {
    return endpointId;
  }

  public NativeAccountTokenPair tokens() {
    return tokens;
  }

  public boolean mfaRequired() {
    return mfaRequired;
  }

  public String challengeId() {
    return challengeId;
  }

  public String nextAction() {
    return nextAction;
  }

  public Boolean requiresPasswordSetup() {
    return requiresPasswordSetup;
  }

  static NativeAccountAuthResult fromJson(String json) {
    // Any top-level key outside this list fails the parse. session and account are allowed but
    // never read.
    NativeAccountTokenPair.requireAllowedKeys(json, new String[] {
      "account_id", "endpoint_id", "tokens", "session", "account",
      "mfa_required", "challenge_id", "next_action", "requires_password_setup"
    });
    // A missing tokens object gives null tokens. A present one must hold a complete, valid pair,
    // or the whole parse fails.
    String tokenObject = PlatformJson.objectField(json, "tokens");
    // Boolean.TRUE.equals turns an absent mfa_required into false, while requires_password_setup
    // is passed through and keeps a possible null.
    return new NativeAccountAuthResult(
        PlatformJson.requiredString(json, "account_id"),
        PlatformJson.stringField(json, "endpoint_id"),
        tokenObject == null ? null : NativeAccountTokenPair.fromJson(tokenObject),
        Boolean.TRUE.equals(PlatformJson.booleanField(json, "mfa_required")),
        PlatformJson.stringField(json, "challenge_id"),
        PlatformJson.stringField(json, "next_action"),
        PlatformJson.booleanField(json, "requires_password_setup"));
  }

  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }
}
