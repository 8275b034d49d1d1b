/*
 * Assembles one analytics event into a JSON envelope: event fields, the app fields from
 * AnalyticsConfig, identity ids, consent flags, tracking-plan fields and the caller's context and
 * property maps, written through AnalyticsJson in a fixed key order.
 */
package com.platform.sdk.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the stored and sent form of one event. Flush reads event_name and event_version back to
 * check the event against the current tracking plan.
 */
final class AnalyticsEnvelopeJson {
    private AnalyticsEnvelopeJson() {
    }

    /**
     * endpoint_id and device_asset_id appear only when set; every other key is always written.
     */
    static String build(
            String eventId,
            String eventName,
            String eventVersion,
            String occurredAtIso,
            AnalyticsConfig config,
            AnalyticsIdentityContext identity,
            AnalyticsPrivacyContext privacy,
            AnalyticsRuntimePolicy policy,
            Map<String, Object> context,
            Map<String, Object> properties) {
        // LinkedHashMap keeps insertion order, so keys appear in the text in the order of the puts
        // below; reordering them changes the stored and sent output.
        Map<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("event_id", eventId);
        envelope.put("event_name", eventName);
        envelope.put("event_version", eventVersion);
        envelope.put("occurred_at", occurredAtIso);
        envelope.put("app_id", config.appId());
        // A null config value, such as an unset appVersion, platform or packageName, is still
        // written, as JSON null.
        envelope.put("app_version", config.appVersion());
        envelope.put("product_id", config.productId());
        envelope.put("client_id", config.clientId());
        envelope.put("platform", config.platform());
        envelope.put("package_name", config.packageName());
        // Written even when the identity holds no anonymous id, in which case the value is null.
        envelope.put("anonymous_id", identity.anonymousId());
        if (identity.endpointId() != null) {
            envelope.put("endpoint_id", identity.endpointId());
        }
        if (identity.deviceAssetId() != null) {
            envelope.put("device_asset_id", identity.deviceAssetId());
        }
        envelope.put("analytics_consent", privacy.analyticsConsent());
        envelope.put("personalization_consent", privacy.personalizationConsent());
        envelope.put("crash_consent", privacy.crashConsent());
        envelope.put("tracking_plan_id", policy.trackingPlanId());
        envelope.put("tracking_plan_version", policy.trackingPlanVersion());
        envelope.put("tracking_plan_hash", policy.trackingPlanHash());
        // Both maps are nested as JSON objects; a null map becomes null, and any value
        // AnalyticsJson cannot write makes build throw IllegalArgumentException.
        envelope.put("context", context);
        envelope.put("properties", properties);
        return AnalyticsJson.stringify(envelope);
    }
}
