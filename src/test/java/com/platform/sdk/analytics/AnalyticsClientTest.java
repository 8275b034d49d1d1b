/*
 * Tests the analytics client's life cycle. Consent must be given and a session opened before
 * events queue. The session reply sets the grant and policy in the config's mutable providers.
 * Flush sends queued events through a batch sender double, whose per-event statuses the test fills
 * in by event id. Config, queue, anonymous id store, batches and statuses are shared fields, so
 * each test reads the client's effects from them directly. sessionReply builds the intake's
 * session body, and sessionTransport records each session call and answers with a given status and
 * body.
 */
package com.platform.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Tracking, session, flush and consent jobs of the analytics client. */
public class AnalyticsClientTest {
    /**
     * The policy starts as session pending. Until a session applies a real policy, tracking is
     * refused with remote_disabled.
     */
    private final AnalyticsConfig config = AnalyticsConfig.builder()
        .appId("phone-account-android").productId("phone").clientId("phone-android")
        .endpointUrl(URI.create("https://bff.test/mobile/v1/analytics/events/batch"))
        .credentialProvider(new MutableAnalyticsCredentialProvider())
        .policyProvider(new MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy.sessionPending()))
        .appAttestationProvider(request -> "attest:" + request.operation())
        .build();
    private final InMemoryAnalyticsQueueStore queue = new InMemoryAnalyticsQueueStore();
    private final InMemoryAnonymousIdStore anonymousIds = new InMemoryAnonymousIdStore();
    private final List<AnalyticsBatchRequest> batches = new ArrayList<>();
    private final Map<String, AnalyticsEventSendStatus> statuses = new LinkedHashMap<>();
    /**
     * The sender records each batch and answers from the statuses map as it stands at flush time,
     * so tests fill it after tracking and before flushing.
     */
    private final AnalyticsClient client = new AnalyticsClient(config, queue, anonymousIds, request -> {
        batches.add(request);
        return new AnalyticsBatchSendResult(statuses, 0, null);
    });
    private final List<PlatformRequest> sessionCalls = new ArrayList<>();

    /** A session reply as the intake sends it, allowing each named event at version 1.0.0. */
    public static String sessionReply(String... events) {
        StringBuilder allowed = new StringBuilder();
        // A comma goes before every entry but the first. For app_start and feature_enter the
        // result is "app_start":"1.0.0","feature_enter":"1.0.0".
        for (String event : events) {
            allowed.append(allowed.length() == 0 ? "" : ",").append('"').append(event).append("\":\"1.0.0\"");
        }
        // The plan hash is 64 characters, made of eight copies of one 8-character block. The
        // policy fields set the batch size to 50 and the event size limit to 4096 bytes.
        return "{\"grant\":\"grant-1\",\"expires_at\":\"2030-01-01T00:00:00Z\",\"app_id\":\"phone-account-android\","
            + "\"tracking_plan_id\":\"plan\",\"tracking_plan_version\":\"3\",\"tracking_plan_hash\":\""
            + String.join("", Collections.nCopies(8, "0a1b2c3d")) + "\",\"enabled\":true,\"sample_rate\":1.0,"
            + "\"max_batch_size\":50,\"max_event_bytes\":4096,\"flush_interval_millis\":30000,"
            + "\"refresh_after_seconds\":600,\"allowed_events\":{" + allowed + "}}";
    }

    /**
     * Records each session call in sessionCalls and answers every call with the given status and
     * body.
     */
    private AnalyticsSessionTransport sessionTransport(int status, String body) {
        return new HttpAnalyticsSessionTransport(request -> {
            sessionCalls.add(request);
            return new PlatformResponse(status, body);
        }, URI.create("https://bff.test/analytics/sessions"));
    }

    private void consentAndSession(String... events) {
        client.setAnalyticsConsent(true);
        // Consent first, then a 201 session listing the given events: the setup most tests need
        // before tracking.
        client.openSession(sessionTransport(201, sessionReply(events)), "Bearer token-1");
    }

    @Test
    public void flushRemovesAcceptedAndRejectedAndKeepsRetryable() {
        consentAndSession("app_start");
        // The source value holds quotes, a newline and a non-ASCII letter, to check that it
        // survives JSON encoding unchanged.
        String accepted = client.appStart(Collections.singletonMap("source", "say \"hi\"\n\u00e9")).eventId();
        String retryable = client.appStart(null).eventId();
        String rejected = client.appStart(null).eventId();
        statuses.put(accepted, AnalyticsEventSendStatus.ACCEPTED);
        statuses.put(retryable, AnalyticsEventSendStatus.RETRYABLE);
        statuses.put(rejected, AnalyticsEventSendStatus.PERMANENT_REJECTED);

        FlushResult result = client.flush();

        // All three events are sent. Only the retryable one stays queued, so accepted and
        // permanently rejected events are both removed.
        assertEquals(3, result.sent());
        assertEquals(1, result.accepted());
        assertEquals(1, result.retrying());
        assertEquals(1, result.rejected());
        assertEquals("grant-1", batches.get(0).grant());
        String first = PlatformJson.objectArray(batches.get(0).payload(), "events").get(0);
        assertEquals("app_start", PlatformJson.stringField(first, "event_name"));
        assertEquals(accepted, PlatformJson.stringField(first, "event_id"));
        assertEquals("say \"hi\"\n\u00e9",
            PlatformJson.stringField(PlatformJson.objectField(first, "properties"), "source"));
        assertEquals(1, queue.size());
        assertEquals(retryable, queue.peek(1).get(0).eventId());
        // The retryable event waits out its backoff, so an immediate flush sends nothing.
        assertEquals(0, client.flush().sent());
    }

    @Test
    public void openingSessionSendsAttestedRequestAndAppliesPolicy() {
        consentAndSession("app_start");

        PlatformRequest call = sessionCalls.get(0);
        assertEquals("Bearer token-1", call.headers().get("Authorization"));
        assertEquals("attest:analytics.session", call.headers().get("X-Platform-App-Attestation"));
        // The session body's installation id is the value held by the anonymous id store.
        assertEquals(anonymousIds.load(), PlatformJson.stringField(call.body(), "installation_id"));
        assertEquals("grant-1", config.credentialProvider().currentGrant());
        assertEquals(50, config.policyProvider().currentPolicy().maxBatchSize());
        assertTrue(client.appStart(null).queued());
        // feature_enter is not among this session's allowed events, so it is refused rather than
        // queued.
        assertEquals("event_not_in_tracking_plan", client.track("feature_enter", null).reason());
    }

    @Test
    public void refusedOrMalformedSessionThrowsAndLeavesPolicyPending() {
        client.setAnalyticsConsent(true);

        // A 403 keeps its own status. A 200 whose body is only a grant is reported as 502.
        assertEquals(403, assertThrows(AnalyticsSessionException.class,
            () -> client.openSession(sessionTransport(403, "{}"), "Bearer token-1")).statusCode());
        assertEquals(502, assertThrows(AnalyticsSessionException.class,
            () -> client.openSession(sessionTransport(200, "{\"grant\":\"g\"}"), "Bearer token-1")).statusCode());
        // Neither failed session sets a grant, and the policy stays pending.
        assertNull(config.credentialProvider().currentGrant());
        assertEquals("remote_disabled", client.appStart(null).reason());
    }

    @Test
    public void flushDropsEventsThePlanNoLongerAllows() {
        consentAndSession("app_start", "feature_enter");
        client.appStart(null);
        // A second session whose plan drops app_start. The already queued event is then dropped at
        // flush, not sent.
        client.openSession(sessionTransport(200, sessionReply("feature_enter")), "Bearer token-1");

        FlushResult result = client.flush();

        assertEquals(0, result.sent());
        assertEquals(1, result.dropped());
        assertEquals(0, queue.size());
    }

    @Test
    public void withdrawingConsentClearsQueueAndAnonymousId() {
        consentAndSession("app_start");
        client.appStart(null);

        // One consent withdrawal clears the queue, the anonymous id and the grant.
        client.setAnalyticsConsent(false);

        assertEquals(0, queue.size());
        assertNull(anonymousIds.load());
        assertNull(config.credentialProvider().currentGrant());
        assertEquals("analytics_consent_disabled", client.appStart(null).reason());
    }

    @Test
    public void sensitiveKeyIsRefused() {
        consentAndSession("app_start");

        // The sensitive key sits one map level down, so the check must look inside nested maps.
        TrackResult result = client.appStart(Collections.singletonMap("nested", Collections.singletonMap("accessToken", "x")));

        assertFalse(result.queued());
        assertEquals("sensitive_payload_key", result.reason());
        assertEquals(0, queue.size());
    }
}
