/*
 * Each method passes its arguments unchanged to the PlatformJson method of the same name and
 * returns that result. AI classes in this package therefore read fields from response bodies and
 * escape request strings through a single shared parser, without importing core code directly.
 * Fields are looked up by name on a JSON text, and nested objects come back as JSON text that can
 * be passed to these helpers again. For example, the client reads the grant's limits with
 * requiredObject(aiGrant, "limits").
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformJson;

import java.util.List;

/** Small strict helpers for the fixed mobile/v1 DTO shapes. */
final class AiJson {
    private AiJson() {}

    static String requiredString(String json, String field) {
        return PlatformJson.requiredString(json, field);
    }

    static String requiredStringAllowEmpty(String json, String field) {
        return PlatformJson.requiredStringAllowEmpty(json, field);
    }

    static String stringField(String json, String field) {
        return PlatformJson.stringField(json, field);
    }

    static long requiredLong(String json, String field) {
        return PlatformJson.requiredLong(json, field);
    }

    static Long longField(String json, String field) {
        return PlatformJson.longField(json, field);
    }

    static String requiredObject(String json, String field) {
        return PlatformJson.requiredObject(json, field);
    }

    static String objectField(String json, String field) {
        return PlatformJson.objectField(json, field);
    }

    static List<String> stringArray(String json, String field) {
        return PlatformJson.stringArray(json, field);
    }

    static boolean requiredBoolean(String json, String field) {
        return PlatformJson.requiredBoolean(json, field);
    }

    static List<String> objectArray(String json, String field) {
        return PlatformJson.objectArray(json, field);
    }

    static List<String> objectKeys(String json) {
        return PlatformJson.objectKeys(json);
    }

    static String escape(String value) {
        return PlatformJson.escape(value);
    }
}
