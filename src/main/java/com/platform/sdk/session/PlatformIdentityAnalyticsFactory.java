/*
 * Checks that a platform Account token is aimed at the account platform, bound to the configured
 * product, app and client, and carries the analytics write scope, then wires an AnalyticsClient
 * and wraps it in a PlatformIdentityAnalyticsSession. The factory keeps no state. Each create call
 * builds a new client with its own mutable credential and policy providers, so sessions made by
 * separate calls do not share them.
 */
package com.platform.sdk.session;

import com.platform.sdk.analytics.AnalyticsClient;
import com.platform.sdk.analytics.AnalyticsConfig;
import com.platform.sdk.analytics.AnalyticsQueueStore;
import com.platform.sdk.analytics.AnalyticsRuntimePolicy;
import com.platform.sdk.analytics.AnalyticsSessionTransport;
import com.platform.sdk.analytics.AnalyticsTransport;
import com.platform.sdk.analytics.AnonymousIdStore;
import com.platform.sdk.analytics.MutableAnalyticsCredentialProvider;
import com.platform.sdk.analytics.MutableAnalyticsPolicyProvider;
import com.platform.sdk.auth.AccountAccessSession;
import com.platform.sdk.consent.ConsentSnapshot;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Objects;

/** Builds an analytics-only consumer session from one platform Account token. */
public final class PlatformIdentityAnalyticsFactory {
    /** Scope the account token must carry for analytics intake. */
    public static final String ANALYTICS_SCOPE = "analytics.write";

    /**
     * The private constructor means the class is used only through the static create method.
     */
    private PlatformIdentityAnalyticsFactory() {}

    /** Creates an analytics-only session bound to a validated Account token. */
    public static PlatformIdentityAnalyticsSession create(
        PlatformSdkConfig platformConfig, String appVersion, String packageName,
        AccountAccessSession account, ConsentSnapshot consent, AnalyticsQueueStore queueStore,
        AnonymousIdStore anonymousIdStore, AnalyticsTransport transport,
        AnalyticsSessionTransport sessionTransport, PlatformAppAttestationProvider attestation
    ) {
        // Only config and account are null-checked here; consent and the session transport are
        // checked by the session constructor, and the remaining arguments pass through unchecked.
        final PlatformSdkConfig config = Objects.requireNonNull(platformConfig, "platformConfig");
        Objects.requireNonNull(account, "account");
        // Putting the constant first makes a null audience fail the match and throw
        // IllegalArgumentException rather than NullPointerException.
        if (!"account-platform".equals(account.audience())) {
            throw new IllegalArgumentException("account token resource audience must be account-platform");
        }
        // All three ids must match, so a token with the right product and app but a different
        // client is still refused. Each comparison calls equals on the config value, so a null
        // account id simply fails the match.
        if (!config.productId().equals(account.productId()) || !config.appId().equals(account.appId()) || !config.clientId().equals(account.clientId())) {
            throw new IllegalArgumentException("account token product/app/client binding must match SDK config");
        }
        // The scope is checked before any client is built, so a token without it leaves no
        // analytics objects behind.
        if (!account.scopes().contains(ANALYTICS_SCOPE)) {
            throw new IllegalArgumentException("account token is missing analytics.write scope");
        }
        // The platform is fixed to android, and the endpoint is resolved against the config's BFF
        // base. Policy starts in the session-pending state, and the credential provider is a new
        // one rather than holding the account token, which is only supplied later when start opens
        // the session.
        final AnalyticsConfig analyticsConfig = AnalyticsConfig.builder()
            .appId(config.appId())
            .appVersion(appVersion)
            .productId(config.productId())
            .clientId(config.clientId())
            .platform("android")
            .packageName(packageName)
            .endpointUrl(config.resolveBffPath("/mobile/v1/analytics/events/batch"))
            .credentialProvider(new MutableAnalyticsCredentialProvider())
            .policyProvider(new MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy.sessionPending()))
            .appAttestationProvider(attestation)
            .build();
        // The client is returned without an endpoint id or consent set; the session's start method
        // applies both.
        final AnalyticsClient analytics = new AnalyticsClient(analyticsConfig, queueStore, anonymousIdStore, transport);
        return new PlatformIdentityAnalyticsSession(account, consent, analytics, sessionTransport);
    }
}
