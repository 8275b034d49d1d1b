/*
 * Holds an access and refresh token pair with its lifetime, parsed from a JSON tokens object.
 * Parsing rejects unknown keys, blank tokens, a non-positive expires_in and any token type other
 * than exactly Bearer, each through IllegalArgumentException. Its requireAllowedKeys helper is
 * also used by the other Account response parsers.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NativeAccountTokenPair {
  private final String accessToken;
  private final String refreshToken;
  private final long expiresIn;
  private final String tokenType;

  NativeAccountTokenPair(
      String accessToken,
      String refreshToken,
      long expiresIn,
      String tokenType) {
    this.accessToken = required(accessToken, "accessToken");
    this.refreshToken = required(refreshToken, "refreshToken");
    // Zero is rejected as well as negative values.
    if (expiresIn < 1) {
      throw new IllegalArgumentException("expiresIn must be positive");
    }
    // The comparison is case-sensitive, so bearer or BEARER fails.
    if (!"Bearer".equals(tokenType)) {
      throw new IllegalArgumentException("tokenType must be Bearer");
    }
    this.expiresIn = expiresIn;
    this.tokenType = tokenType;
  }

  public String accessToken() {
    return accessToken;
  }

  public String refreshToken() {
    return refreshToken;
  }

  public long expiresIn() {
    return expiresIn;
  }

  public String tokenType() {
    return tokenType;
  }

  static NativeAccountTokenPair fromJson(String json) {
    // schema_version is allowed but never read.
    requireAllowedKeys(json, new String[] {
      "schema_version", "access_token", "refresh_token", "expires_in", "token_type"
    });
    return new NativeAccountTokenPair(
        PlatformJson.requiredString(json, "access_token"),
        PlatformJson.requiredString(json, "refresh_token"),
        PlatformJson.requiredLong(json, "expires_in"),
        PlatformJson.requiredString(json, "token_type"));
  }

  /**
   * Checks only top-level keys against the list. Presence of the required keys is checked
   * separately by each caller, so an empty object passes here.
   */
  static void requireAllowedKeys(String json, String[] allowedArray) {
    Set<String> allowed = new LinkedHashSet<>(Arrays.asList(allowedArray));
    for (String key : PlatformJson.objectKeys(json)) {
      if (!allowed.contains(key)) {
        throw new IllegalArgumentException("unexpected Account response field: " + key);
      }
    }
  }

  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }
}
