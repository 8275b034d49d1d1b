/*
 * Public entry points that forward raw JSON to the package-private fromJson parsers of the
 * authentication result and the password reset result.
 */
package com.platform.sdk.auth;

public final class NativeAccountResultParser {
  private NativeAccountResultParser() {}

  public static NativeAccountAuthResult authResult(String json) {
    return NativeAccountAuthResult.fromJson(json);
  }

  public static NativePasswordResetResult passwordResetResult(String json) {
    return NativePasswordResetResult.fromJson(json);
  }
}
