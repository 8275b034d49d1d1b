/*
 * Holds the fixed product, client and app ids for Lingban Android and rejects any config whose
 * three values differ from them.
 */
package com.platform.sdk.core;

/** Lingban standalone Android installations must bind only Lingban values. */
public final class LingbanAndroidAppIdentity {
  public static final String PRODUCT_ID = "lingban";
  public static final String CLIENT_ID = "lingban-android";
  public static final String APP_ID = "lingban-android";

  private LingbanAndroidAppIdentity() {}

  /**
   * Throws IllegalStateException when any one of the three config values differs; the comparison
   * is exact and case-sensitive.
   */
  public static void requireMobileBinding(PlatformSdkConfig config) {
    if (!PRODUCT_ID.equals(config.productId())
        || !CLIENT_ID.equals(config.clientId())
        || !APP_ID.equals(config.appId())) {
      throw new IllegalStateException("Lingban Android mobile binding is required");
    }
  }
}
