package com.bradalor.account.broker;

import com.platform.sdk.auth.AccountBrokerAppRegistration;
import com.platform.sdk.auth.AccountBrokerPolicy;
import com.platform.sdk.auth.PhoneAndroidAccountBrokerRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static wiring for the phone account broker — the consumer-side policy the
 * broker service enforces.
 */
public final class AccountBrokerContract {

    private AccountBrokerContract() {
    }

    /** Explicit action for entering user login through account-broker. */
    public static final String LOGIN_ACTION = "com.bradalor.account.action.LOGIN";
    /** Explicit action for opening account centre through account-broker. */
    public static final String OPEN_ACTION = "com.bradalor.account.action.OPEN";
    /** Optional broker-call extra identifying the entering consumer app. */
    public static final String EXTRA_SOURCE_APP_ID = "source_app_id";

    /**
     * Pre-registered consumer trust whitelist used by {@link #consumerPolicy()}.
     */
    private static final String MEETING_APP_ID = "phone-meeting-android";
    /**
     * Package names must match the installed consumer apps exactly. Changing one changes which app
     * the broker will serve under that app id.
     */
    private static final String MEETING_PACKAGE = "com.vision.meetingnotes";
    private static final String LOBSTER_APP_ID = "phone-lobster-android";
    private static final String LOBSTER_PACKAGE = "com.hisense.aiassistant";
    private static final String TRANSLATE_APP_ID = "phone-translate-android";
    public static final String TRANSLATE_PACKAGE = "com.bradalor.translate";

    /** SHA-256 signing-cert digest shared by every registered consumer app. */
    public static final String PLATFORM_CERT_SHA256 =
            "7ed60931768122a92cea68dc9a253165c25e5cb01621865b26c5736bd50c91de";

    /**
     * Builds a new policy on every call. Each consumer is registered by app id, package name and
     * the one shared certificate digest. A caller that matches no registration is rejected by the
     * policy.
     */
    public static AccountBrokerPolicy consumerPolicy() {
        // The singleton set cannot be modified, so each registration below is given its own
        // LinkedHashSet copy rather than one shared instance.
        Set<String> platformCert = Collections.singleton(PLATFORM_CERT_SHA256);
        List<AccountBrokerAppRegistration> registrations = new ArrayList<>();
        registrations.add(PhoneAndroidAccountBrokerRegistration.create(
                MEETING_APP_ID, MEETING_PACKAGE,
                new LinkedHashSet<>(platformCert)));
        registrations.add(PhoneAndroidAccountBrokerRegistration.create(
                LOBSTER_APP_ID, LOBSTER_PACKAGE,
                new LinkedHashSet<>(platformCert)));
        registrations.add(PhoneAndroidAccountBrokerRegistration.create(
                TRANSLATE_APP_ID, TRANSLATE_PACKAGE,
                new LinkedHashSet<>(platformCert)));
        return new AccountBrokerPolicy(registrations);
    }
}
