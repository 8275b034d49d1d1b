package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes and reads the JSON that analytics stores and sends. Objects keep their key order.
 */
final class AnalyticsJson {
    private AnalyticsJson() {
    }

    /**
     * Writes maps, iterables, strings, numbers, booleans, null and RawJson. A NaN or infinite
     * number is written as null, since JSON has no literal for it.
     */
    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * Reads a JSON object's top-level fields in order, through PlatformJson: a string value comes
     * back as a String and any other value as null. Anything but a well-formed object throws
     * IllegalArgumentException.
     */
    static Object parse(String json) {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        for (String key : PlatformJson.objectKeys(json)) {
            object.put(key, PlatformJson.stringField(json, key));
        }
        return object;
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof RawJson) {
            out.append(((RawJson) value).json);
        } else if (value instanceof String) {
            out.append('"').append(PlatformJson.escape((String) value)).append('"');
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            out.append(Double.isNaN(number) || Double.isInfinite(number) ? "null" : value.toString());
        } else if (value instanceof Map<?, ?>) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append('"').append(PlatformJson.escape(String.valueOf(entry.getKey()))).append("\":");
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?>) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("unsupported JSON value: " + value.getClass().getName());
        }
    }

    /** JSON text that is written as it is, such as an event envelope stored in the queue. */
    static final class RawJson {
        private final String json;

        RawJson(String json) {
            this.json = json;
        }
    }
}
