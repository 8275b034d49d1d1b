/*
 * Wraps the platform JSON field readers so that any IllegalArgumentException they throw surfaces
 * as an OidcException with code INVALID_OIDC_RESPONSE and the reader's original message.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

final class JsonSupport {
  private JsonSupport() {}

  static String requireString(String json, String key) {
    try {
      return PlatformJson.requiredString(json, key);
    } catch (IllegalArgumentException exception) {
      throw invalid(exception);
    }
  }

  static String stringField(String json, String key) {
    try {
      return PlatformJson.stringField(json, key);
    } catch (IllegalArgumentException exception) {
      throw invalid(exception);
    }
  }

  static long requireLong(String json, String key) {
    try {
      return PlatformJson.requiredLong(json, key);
    } catch (IllegalArgumentException exception) {
      throw invalid(exception);
    }
  }

  private static OidcException invalid(IllegalArgumentException exception) {
    // No HTTP status applies to a parse failure, so 0 is passed as the status.
    return new OidcException(
        0, "INVALID_OIDC_RESPONSE", exception.getMessage());
  }
}
