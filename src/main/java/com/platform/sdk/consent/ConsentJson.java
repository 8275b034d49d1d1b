/*
 * Package-private pass-through: each method forwards its arguments unchanged to the same-named
 * PlatformJson method, so the consent classes reach JSON handling through one local class.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PlatformJson;

import java.util.List;

final class ConsentJson {
    private ConsentJson() {
    }

    static String requiredString(String json, String field) {
        return PlatformJson.requiredString(json, field);
    }

    static String requiredObject(String json, String field) {
        return PlatformJson.requiredObject(json, field);
    }

    static String stringField(String json, String field) {
        return PlatformJson.stringField(json, field);
    }

    static boolean requiredBoolean(String json, String field) {
        return PlatformJson.requiredBoolean(json, field);
    }

    /**
     * Callers pass each returned element back into the field readers as its own JSON text.
     */
    static List<String> objectArray(String json, String arrayName) {
        return PlatformJson.objectArray(json, arrayName);
    }

    static String escape(String value) {
        return PlatformJson.escape(value);
    }

}
