/*
 * Strips sensitive or content-bearing entries from event property maps before they are used.
 * canonicalKey folds a key to lowercase letters and digits, and isForbidden tests that form
 * against exact names, suffixes and substrings. sanitize rebuilds maps, lists and arrays down to a
 * fixed depth, keeping only strings, numbers and booleans under allowed String keys.
 * containsContentPayloadKey walks the same shapes and only reports whether any key would be
 * rejected.
 */
package com.platform.sdk.analytics;

import java.lang.reflect.Array;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AnalyticsSanitizer {
    /**
     * Recursion stops at this depth: the top-level property value is depth 0, so anything nested
     * eight levels below it is dropped or left unchecked.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Matched as substrings of the canonical key, not as whole names.
     */
    private static final Set<String> CONTENT_PAYLOAD_KEYS = new HashSet<String>(
            Arrays.asList("content", "text", "value"));
    /**
     * Exact canonical names; isForbidden adds suffix and substring rules on top of this set.
     */
    private static final Set<String> FORBIDDEN = new HashSet<String>(Arrays.asList(
            "appaccounttoken",
            "authorization",
            "accesstoken",
            "refreshtoken",
            "bearertoken",
            "idtoken",
            "authtoken",
            "sdkkey",
            "password",
            "otp",
            "prompt",
            "response",
            "chatcontent",
            "transcript",
            "rawtranscript",
            "rawaudio",
            "audio",
            "voice",
            "provider",
            "providerrequest",
            "providerresponse",
            "phone",
            "email",
            "idcard",
            "identitycard",
            "devicefactorysecret",
            "secret"));

    private AnalyticsSanitizer() {
    }

    /**
     * Returns true as soon as any String key at depth below eight passes isForbidden, which covers
     * token, secret and raw-data keys as well as content keys.
     */
    static boolean containsContentPayloadKey(Map<String, ?> value) {
        return containsContentPayloadKeyValue(value, 0);
    }

    /**
     * A null map gives an empty map, and the result is always a new map in the input's order.
     */
    static Map<String, Object> sanitize(Map<String, ?> value) {
        Map<String, Object> sanitized = new LinkedHashMap<String, Object>();
        if (value == null) {
            return sanitized;
        }
        for (Map.Entry<String, ?> entry : value.entrySet()) {
            String key = entry.getKey();
            // Blank keys are skipped only at this top level; nested maps are filtered by
            // isForbidden alone.
            if (key == null || key.trim().isEmpty() || isForbidden(key)) {
                continue;
            }
            // Values that sanitize to null (unsupported types, nulls or too-deep data) are left
            // out instead of being stored as null.
            Object sanitizedValue = sanitizeValue(entry.getValue(), 0);
            if (sanitizedValue != null) {
                sanitized.put(key, sanitizedValue);
            }
        }
        return sanitized;
    }

    /**
     * Leaves scalars as they are, rebuilds maps with filtered keys, turns iterables and arrays
     * into ArrayLists, and returns null for anything else so the caller drops it.
     */
    private static Object sanitizeValue(Object value, int depth) {
        if (value == null || depth >= MAX_DEPTH) {
            return null;
        }
        // String values are kept as they are; only keys are screened.
        if (value instanceof String
                || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        // Entries whose key is not a String are dropped along with forbidden keys. A map left
        // empty after filtering is still returned and kept.
        if (value instanceof Map<?, ?>) {
            Map<String, Object> sanitized = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() instanceof String && !isForbidden((String) entry.getKey())) {
                    Object sanitizedValue = sanitizeValue(entry.getValue(), depth + 1);
                    if (sanitizedValue != null) {
                        sanitized.put((String) entry.getKey(), sanitizedValue);
                    }
                }
            }
            return sanitized;
        }
        if (value instanceof Iterable<?>) {
            List<Object> sanitized = new ArrayList<Object>();
            for (Object nested : (Iterable<?>) value) {
                Object sanitizedValue = sanitizeValue(nested, depth + 1);
                if (sanitizedValue != null) {
                    sanitized.add(sanitizedValue);
                }
            }
            return sanitized;
        }
        // Array.get boxes primitive elements, so an int[] becomes a list of Integers.
        if (value.getClass().isArray()) {
            List<Object> sanitized = new ArrayList<Object>();
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                Object sanitizedValue = sanitizeValue(Array.get(value, index), depth + 1);
                if (sanitizedValue != null) {
                    sanitized.add(sanitizedValue);
                }
            }
            return sanitized;
        }
        // Types outside the handled shapes, such as a Character or a Date, yield null and are
        // removed.
        return null;
    }

    private static boolean containsContentPayloadKeyValue(Object value, int depth) {
        if (value == null || depth >= MAX_DEPTH) {
            return false;
        }
        if (value instanceof Map<?, ?>) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() instanceof String && isForbidden((String) entry.getKey())) {
                    return true;
                }
                if (containsContentPayloadKeyValue(entry.getValue(), depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof Iterable<?>) {
            for (Object nested : (Iterable<?>) value) {
                if (containsContentPayloadKeyValue(nested, depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        // No return inside this branch because falling through reaches the same false result.
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                if (containsContentPayloadKeyValue(Array.get(value, index), depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example "X-Auth-Token" becomes "xauthtoken", which ends with "token" and is rejected;
     * "userEmail" becomes "useremail", which is kept because "email" only matches exactly.
     */
    private static boolean isForbidden(String key) {
        String canonical = canonicalKey(key);
        return isCanonicalContentPayloadKey(canonical)
                || FORBIDDEN.contains(canonical)
                || canonical.endsWith("token")
                || canonical.endsWith("secret")
                || canonical.contains("privatekey")
                || canonical.contains("signedtransaction")
                || canonical.contains("signedpayload")
                || canonical.contains("providerpayload")
                || canonical.contains("supplierpayload")
                || canonical.contains("rawprompt")
                || canonical.contains("rawresponse")
                || canonical.contains("rawtranscript")
                || canonical.contains("rawaudio")
                || canonical.contains("rawchat")
                || canonical.contains("rawvoice")
                || canonical.contains("rawimage");
    }

    /**
     * Because this is a substring test, keys such as "eventValue" or "subtextId" are treated as
     * content and dropped.
     */
    private static boolean isCanonicalContentPayloadKey(String canonical) {
        for (String contentKey : CONTENT_PAYLOAD_KEYS) {
            if (canonical.contains(contentKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies NFKC and root-locale lowercasing, then keeps only letters and digits: "Access_Token
     * " becomes "accesstoken".
     */
    private static String canonicalKey(String key) {
        String normalized = Normalizer.normalize(key.trim(), Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        StringBuilder canonical = new StringBuilder(normalized.length());
        normalized.codePoints()
                .filter(Character::isLetterOrDigit)
                .forEach(canonical::appendCodePoint);
        return canonical.toString();
    }
}
