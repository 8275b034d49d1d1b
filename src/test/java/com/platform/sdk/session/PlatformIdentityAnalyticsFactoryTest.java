package com.platform.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.analytics.AnalyticsBatchRequest;
import com.platform.sdk.analytics.AnalyticsBatchSendResult;
import com.platform.sdk.analytics.AnalyticsClientTest;
import com.platform.sdk.analytics.HttpAnalyticsSessionTransport;
import com.platform.sdk.analytics.InMemoryAnalyticsQueueStore;
import com.platform.sdk.analytics.InMemoryAnonymousIdStore;
import com.platform.sdk.auth.AccountAccessSession;
import com.platform.sdk.consent.ConsentSnapshot;
import com.platform.sdk.consent.ConsentUpdate;
import com.platform.sdk.consent.InMemoryConsentStore;
import com.platform.sdk.consent.PlatformConsentManager;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The identity-analytics session: start on an account token, flush, sign out. */
public class PlatformIdentityAnalyticsFactoryTest {
    private final List<AnalyticsBatchRequest> batches = new ArrayList<>();

    private PlatformIdentityAnalyticsSession create(boolean analyticsGranted) {
        PlatformSdkConfig config = PlatformSdkConfig.builder().productId("phone").clientId("phone-android")
            .appId("phone-account-android").installationId("install-1")
            .bffBaseUrl(URI.create("https://bff.test")).issuerUrl(URI.create("https://id.test")).build();
        AccountAccessSession account = new AccountAccessSession("token-1", Long.MAX_VALUE, "sub", "acct-1", "phone",
            "as-1", "jti-1", "account-platform", "phone-account-android", "phone-android",
            Collections.singleton(PlatformIdentityAnalyticsFactory.ANALYTICS_SCOPE),
            AccountAccessSession.Source.SYSTEM_BROKER, () -> 0L, reference -> { });
        ConsentSnapshot consent = new PlatformConsentManager(new InMemoryConsentStore())
            .update(ConsentUpdate.builder().policyVersion("v1").analyticsGranted(analyticsGranted).build());
        return PlatformIdentityAnalyticsFactory.create(config, "1.0", "com.bradalor.account", account, consent,
            new InMemoryAnalyticsQueueStore(), new InMemoryAnonymousIdStore(), request -> {
                batches.add(request);
                return AnalyticsBatchSendResult.accepted(request.events());
            },
            new HttpAnalyticsSessionTransport(request -> new PlatformResponse(201,
                AnalyticsClientTest.sessionReply("login_success", "logout")), URI.create("https://bff.test/sessions")),
            request -> "attestation");
    }

    @Test
    public void startFlushAndSignOutSendLoginAndLogout() {
        PlatformIdentityAnalyticsSession session = create(true);

        assertEquals("grant-1", session.start("endpoint-1").grant());
        assertEquals(1, session.flush().accepted());
        assertTrue(session.signOut("endpoint-1").queued());
        assertEquals(1, session.flush().accepted());

        assertEquals(URI.create("https://bff.test/mobile/v1/analytics/events/batch"), batches.get(0).endpointUrl());
        assertTrue(batches.get(0).payload().contains("\"event_name\":\"login_success\""));
        assertTrue(batches.get(0).payload().contains("\"endpoint_id\":\"endpoint-1\""));
        assertTrue(batches.get(1).payload().contains("\"reason\":\"logout\""));
    }

    @Test
    public void startWithoutAnalyticsConsentIsRefused() {
        PlatformIdentityAnalyticsSession session = create(false);

        assertThrows(IllegalStateException.class, () -> session.start("endpoint-1"));
        assertEquals("analytics_consent_disabled", session.analytics().appStart(null).reason());
    }
}
