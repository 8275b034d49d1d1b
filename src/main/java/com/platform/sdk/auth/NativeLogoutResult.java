/*
 * Parses the logout response into a revoked flag, a scope and a count of revoked items. All three
 * keys are required and no other keys are allowed. A blank scope or a negative count throws
 * IllegalArgumentException, which the client turns into a response error.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativeLogoutResult {
  private final boolean revoked;
  private final String scope;
  private final long revokedCount;

  NativeLogoutResult(boolean revoked, String scope, long revokedCount) {
    this.revoked = revoked;
    this.scope = required(scope, "scope");
    // A count of zero is allowed, and the revoked flag is not checked against the count.
    if (revokedCount < 0) {
      throw new IllegalArgumentException("revokedCount must be non-negative");
    }
    this.revokedCount = revokedCount;
  }

  public boolean revoked() {
    return revoked;
  }

  public String scope() {
    return scope;
  }

  public long revokedCount() {
    return revokedCount;
  }

  static NativeLogoutResult fromJson(String json) {
    NativeAccountTokenPair.requireAllowedKeys(
        json, new String[] {"revoked", "scope", "revoked_count"});
    return new NativeLogoutResult(
        PlatformJson.requiredBoolean(json, "revoked"),
        PlatformJson.requiredString(json, "scope"),
        PlatformJson.requiredLong(json, "revoked_count"));
  }

  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }
}
