/*
 * Builds an AccountBrokerAppRegistration for the fixed product "phone" and client "phone-android"
 * after the shared Broker app-id check. The scopes always come from the minimum Broker scopes,
 * never from the caller.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Set;

/** Creates the Phone Android Broker registration with the minimum Broker scopes. */
public final class PhoneAndroidAccountBrokerRegistration {
    private PhoneAndroidAccountBrokerRegistration() {}

    public static AccountBrokerAppRegistration create(String appId, String packageName,
            Set<String> certificateSha256) {
        PhoneAndroidAppIdentity.requireBrokerAppId(appId);
        return new AccountBrokerAppRegistration("phone", "phone-android", appId,
                packageName, certificateSha256, PhoneAndroidAppIdentity.minimumBrokerScopes());
    }
}
