/*
 * Records one policy consent the user granted and renders it as one element of the
 * accepted_consents array in Account requests. The constructor rejects blank fields and any digest
 * that is not exactly 64 lowercase hex characters. Because of that, toJson can emit the fixed
 * decision and source values without further checks.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativeAcceptedConsent {
  private final String productId;
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String policyBodySha256;

  public NativeAcceptedConsent(
      String productId,
      String scope,
      String consentCode,
      String policyVersion,
      String policyBodySha256) {
    this.productId = required(productId, "productId");
    this.scope = required(scope, "scope");
    this.consentCode = required(consentCode, "consentCode");
    this.policyVersion = required(policyVersion, "policyVersion");
    this.policyBodySha256 = requiredSha256(policyBodySha256);
  }

  /**
   * The digest is written without escaping; this holds only because requiredSha256 has already
   * limited it to hex digits. Every other value goes through PlatformJson.escape.
   */
  String toJson() {
    return "{\"product_id\":\"" + PlatformJson.escape(productId)
        + "\",\"scope\":\"" + PlatformJson.escape(scope)
        + "\",\"consent_code\":\"" + PlatformJson.escape(consentCode)
        + "\",\"policy_version\":\"" + PlatformJson.escape(policyVersion)
        + "\",\"policy_body_sha256\":\"" + policyBodySha256
        + "\",\"decision\":\"granted\",\"source\":\"native_account_app\"}";
  }

  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }

  private static String requiredSha256(String value) {
    String checked = required(value, "policyBodySha256");
    // Uppercase hex or a wrong length fails here, so a digest from an uppercase encoder must be
    // lowercased before it is passed in.
    if (!checked.matches("^[0-9a-f]{64}$")) {
      throw new IllegalArgumentException("policyBodySha256 must be lowercase SHA-256");
    }
    return checked;
  }
}
