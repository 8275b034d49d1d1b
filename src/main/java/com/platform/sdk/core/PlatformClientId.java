/*
 * Lists the four known client ids and maps each product to the two clients it may use; any other
 * product allows none.
 */
package com.platform.sdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlatformClientId {
  public static final String PHONE_ANDROID = "phone-android";
  public static final String PHONE_IOS = "phone-ios";
  public static final String LINGBAN_ANDROID = "lingban-android";
  public static final String LINGBAN_IOS = "lingban-ios";

  private static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
      PHONE_ANDROID,
      PHONE_IOS,
      LINGBAN_ANDROID,
      LINGBAN_IOS));

  private PlatformClientId() {}

  public static List<String> all() {
    return ALL;
  }

  public static boolean isValid(String clientId) {
    return ALL.contains(clientId);
  }

  /**
   * Only "phone" and "lingban" match; any other productId, including null, returns false.
   */
  public static boolean isAllowedForProduct(String productId, String clientId) {
    if ("phone".equals(productId)) {
      return PHONE_ANDROID.equals(clientId) || PHONE_IOS.equals(clientId);
    }
    if ("lingban".equals(productId)) {
      return LINGBAN_ANDROID.equals(clientId) || LINGBAN_IOS.equals(clientId);
    }
    return false;
  }

  public static void requireAllowedForProduct(String productId, String clientId) {
    // The product is validated first, so an unknown product fails in requireValid before the
    // pairing is checked.
    PlatformProductId.requireValid(productId);
    if (!isAllowedForProduct(productId, clientId)) {
      throw new IllegalArgumentException("clientId is not allowed for productId");
    }
  }
}
