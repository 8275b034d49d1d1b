/*
 * Holds the identifiers sent when asking for an analytics session and renders them as a JSON body.
 * The optional endpoint and device asset ids are written only when present, and consent is always
 * sent as true.
 */
package com.platform.sdk.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnalyticsSessionRequest {
    private final String appId;
    private final String installationId;
    private final String endpointId;
    private final String deviceAssetId;

    AnalyticsSessionRequest(
            String appId,
            String installationId,
            String endpointId,
            String deviceAssetId) {
        this.appId = appId;
        this.installationId = installationId;
        this.endpointId = endpointId;
        this.deviceAssetId = deviceAssetId;
    }

    public String appId() {
        return appId;
    }

    public String installationId() {
        return installationId;
    }

    public String endpointId() {
        return endpointId;
    }

    public String deviceAssetId() {
        return deviceAssetId;
    }

    /**
     * Keys are written in insertion order; app_id and installation_id are put even when null, and
     * the null handling is left to AnalyticsJson.
     */
    public String payload() {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("app_id", appId);
        payload.put("installation_id", installationId);
        // Optional fields are left out when null, not sent as null.
        if (endpointId != null) {
            payload.put("endpoint_id", endpointId);
        }
        if (deviceAssetId != null) {
            payload.put("device_asset_id", deviceAssetId);
        }
        payload.put("analytics_consent", true);
        return AnalyticsJson.stringify(payload);
    }
}
