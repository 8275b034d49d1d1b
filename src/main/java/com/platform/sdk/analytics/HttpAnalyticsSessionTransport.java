/*
 * Opens analytics sessions over HTTP: createSession builds JSON headers, posts the request's
 * payload to the fixed session URL through PlatformHttpClient, rejects non-2xx statuses and parses
 * the reply into an AnalyticsSession. A malformed reply surfaces as the same
 * AnalyticsSessionException type as a bad status, carrying 502.
 */
package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Opens an analytics session by posting the session request to the URL its creator gives. The
 * authorization is sent as it is handed in, already carrying its scheme.
 */
public final class HttpAnalyticsSessionTransport implements AnalyticsSessionTransport {
    private final PlatformHttpClient httpClient;
    private final URI sessionUrl;

    /**
     * Both arguments are checked here, so a transport missing either one fails at construction
     * rather than on its first session.
     */
    public HttpAnalyticsSessionTransport(PlatformHttpClient httpClient, URI sessionUrl) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.sessionUrl = Objects.requireNonNull(sessionUrl, "sessionUrl");
    }

    /**
     * A non-2xx reply throws ANALYTICS_SESSION_HTTP_<status>; a 2xx reply whose body is not a
     * valid session throws 502 INVALID_ANALYTICS_SESSION_RESPONSE.
     */
    @Override
    public AnalyticsSession createSession(AnalyticsSessionRequest request, String authorization, String appAttestation) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authorization);
        // The NONE attestation provider yields null, and then no attestation is sent.
        if (appAttestation != null) {
            headers.put("X-Platform-App-Attestation", appAttestation);
        }
        PlatformResponse response = httpClient.execute(new PlatformRequest("POST", sessionUrl, headers, request.payload()));
        // Both ends of 200..299 are included; redirects count as failures too, so a 302 reply
        // throws with status 302 and code ANALYTICS_SESSION_HTTP_302.
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            throw new AnalyticsSessionException(response.statusCode(), "ANALYTICS_SESSION_HTTP_" + response.statusCode());
        }
        // RuntimeException covers missing fields, wrong types and ints out of range in toIntExact;
        // the thrown exception does not carry the original one as its cause.
        try {
            return parse(response.body());
        } catch (RuntimeException e) {
            throw new AnalyticsSessionException(502, "INVALID_ANALYTICS_SESSION_RESPONSE");
        }
    }

    private static AnalyticsSession parse(String body) {
        // allowed_events must be an object whose every value is a string, mapping each event name
        // to that string; {"screen_view":"2"} gives screen_view to "2", and any non-string value
        // fails the whole parse.
        String allowedEventsJson = PlatformJson.requiredObject(body, "allowed_events");
        Map<String, String> allowedEvents = new LinkedHashMap<String, String>();
        for (String eventName : PlatformJson.objectKeys(allowedEventsJson)) {
            allowedEvents.put(eventName, PlatformJson.requiredString(allowedEventsJson, eventName));
        }
        // Every field is required. toIntExact throws ArithmeticException when max_batch_size or
        // max_event_bytes passes int range, for example 3000000000, and the catch in createSession
        // turns that into the 502 error.
        return new AnalyticsSession(
                PlatformJson.requiredString(body, "grant"),
                PlatformJson.requiredString(body, "expires_at"),
                PlatformJson.requiredString(body, "app_id"),
                PlatformJson.requiredString(body, "tracking_plan_id"),
                PlatformJson.requiredString(body, "tracking_plan_version"),
                PlatformJson.requiredString(body, "tracking_plan_hash"),
                PlatformJson.requiredBoolean(body, "enabled"),
                PlatformJson.requiredDouble(body, "sample_rate"),
                Math.toIntExact(PlatformJson.requiredLong(body, "max_batch_size")),
                Math.toIntExact(PlatformJson.requiredLong(body, "max_event_bytes")),
                PlatformJson.requiredLong(body, "flush_interval_millis"),
                PlatformJson.requiredLong(body, "refresh_after_seconds"),
                allowedEvents);
    }
}
