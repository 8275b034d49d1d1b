/*
 * Defines the Phone Android identifiers and sorts app ids into the full set and a Broker-issued
 * subset, along with the scopes a Broker needs at minimum. The sets are built once, kept in
 * insertion order and wrapped unmodifiable, so the getters hand out shared read-only views. The
 * require methods throw IllegalArgumentException for ids outside the matching set.
 */
package com.platform.sdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PhoneAndroidAppIdentity {
  public static final String PRODUCT_ID = "phone";
  public static final String RESOURCE_CLIENT_ID = "phone-android";

  public static final String ACCOUNT_APP_ID = "phone-account-android";
  public static final String LOBSTER_APP_ID = "phone-lobster-android";
  public static final String MEETING_APP_ID = "phone-meeting-android";
  public static final String TRANSLATE_APP_ID = "phone-translate-android";

  public static final String BROKER_CLIENT_ID = "phone-system";
  public static final String SCOPE_OPENID = "openid";
  public static final String SCOPE_ACCOUNT_PROFILE_READ = "account:profile:read";
  public static final String SCOPE_ACCOUNT_PRODUCT_MEMBERSHIP_READ =
      "account:product_membership:read";
  public static final String SCOPE_ACCOUNT_CONSENT_READ = "account:consent:read";

  /**
   * Holds all four app ids, including the account app that the Broker set leaves out.
   */
  private static final Set<String> APP_IDS = immutableSet(
      ACCOUNT_APP_ID, LOBSTER_APP_ID, MEETING_APP_ID, TRANSLATE_APP_ID);
  /**
   * Holds the three non-account apps, so no id passes both isBrokerApp and isInteractiveLoginApp.
   */
  private static final Set<String> BROKER_APP_IDS = immutableSet(
      LOBSTER_APP_ID, MEETING_APP_ID, TRANSLATE_APP_ID);
  private static final Set<String> MINIMUM_BROKER_SCOPES = immutableSet(
      SCOPE_OPENID,
      SCOPE_ACCOUNT_PROFILE_READ,
      SCOPE_ACCOUNT_PRODUCT_MEMBERSHIP_READ,
      SCOPE_ACCOUNT_CONSENT_READ);

  private PhoneAndroidAppIdentity() {}

  public static Set<String> appIds() {
    return APP_IDS;
  }

  public static Set<String> brokerAppIds() {
    return BROKER_APP_IDS;
  }

  public static Set<String> minimumBrokerScopes() {
    return MINIMUM_BROKER_SCOPES;
  }

  /**
   * True only for the account app; a null appId gives false because equals is called on the
   * constant.
   */
  public static boolean isInteractiveLoginApp(String appId) {
    return ACCOUNT_APP_ID.equals(appId);
  }

  public static boolean isBrokerApp(String appId) {
    return BROKER_APP_IDS.contains(appId);
  }

  public static void requireAppId(String appId) {
    if (!APP_IDS.contains(appId)) {
      throw new IllegalArgumentException("unsupported Phone Android appId");
    }
  }

  public static void requireBrokerAppId(String appId) {
    if (!isBrokerApp(appId)) {
      throw new IllegalArgumentException("Phone Android appId is not Broker-issued");
    }
  }

  /**
   * LinkedHashSet keeps the argument order and drops duplicates; through the unmodifiable wrapper,
   * add and remove throw UnsupportedOperationException.
   */
  private static Set<String> immutableSet(String... values) {
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
  }
}
