package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
     * Objects become LinkedHashMap, arrays ArrayList, integers Long and other numbers Double.
     * Malformed input or anything after the value throws IllegalArgumentException.
     */
    static Object parse(String json) {
        Parser parser = new Parser(json);
        Object value = parser.value();
        parser.skipWhitespace();
        if (parser.index != json.length()) {
            throw new IllegalArgumentException("trailing JSON data is not allowed");
        }
        return value;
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

    private static final class Parser {
        private final String json;
        private int index;

        private Parser(String json) {
            this.json = json;
        }

        private Object value() {
            skipWhitespace();
            if (index >= json.length()) {
                throw new IllegalArgumentException("JSON value is required");
            }
            char first = json.charAt(index);
            if (first == '{') {
                return object();
            }
            if (first == '[') {
                return array();
            }
            if (first == '"') {
                return string();
            }
            if (json.startsWith("true", index)) {
                index += 4;
                return Boolean.TRUE;
            }
            if (json.startsWith("false", index)) {
                index += 5;
                return Boolean.FALSE;
            }
            if (json.startsWith("null", index)) {
                index += 4;
                return null;
            }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> object = new LinkedHashMap<String, Object>();
            index++;
            skipWhitespace();
            if (peek() == '}') {
                index++;
                return object;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw new IllegalArgumentException("invalid JSON object");
                }
                String key = string();
                skipWhitespace();
                expect(':');
                object.put(key, value());
                skipWhitespace();
                if (peek() == ',') {
                    index++;
                    continue;
                }
                expect('}');
                return object;
            }
        }

        private List<Object> array() {
            List<Object> array = new ArrayList<Object>();
            index++;
            skipWhitespace();
            if (peek() == ']') {
                index++;
                return array;
            }
            while (true) {
                array.add(value());
                skipWhitespace();
                if (peek() == ',') {
                    index++;
                    continue;
                }
                expect(']');
                return array;
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            index++;
            while (true) {
                char ch = next();
                if (ch == '"') {
                    return out.toString();
                }
                if (ch != '\\') {
                    out.append(ch);
                    continue;
                }
                char escaped = next();
                int simple = "\"\\/bfnrt".indexOf(escaped);
                if (simple >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(simple));
                } else if (escaped == 'u' && index + 4 <= json.length()) {
                    out.append((char) Integer.parseInt(json.substring(index, index + 4), 16));
                    index += 4;
                } else {
                    throw new IllegalArgumentException("invalid JSON escape");
                }
            }
        }

        private Number number() {
            int start = index;
            while (index < json.length() && "+-0123456789.eE".indexOf(json.charAt(index)) >= 0) {
                index++;
            }
            String literal = json.substring(start, index);
            if (literal.isEmpty()) {
                throw new IllegalArgumentException("invalid JSON value");
            }
            // NumberFormatException is an IllegalArgumentException, so bad literals fail alike.
            if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
                return Long.valueOf(literal);
            }
            return Double.valueOf(literal);
        }

        private void expect(char expected) {
            if (next() != expected) {
                throw new IllegalArgumentException("expected '" + expected + "'");
            }
        }

        private char peek() {
            if (index >= json.length()) {
                throw new IllegalArgumentException("unterminated JSON");
            }
            return json.charAt(index);
        }

        private char next() {
            char ch = peek();
            index++;
            return ch;
        }

        private void skipWhitespace() {
            while (index < json.length() && Character.isWhitespace(json.charAt(index))) {
                index++;
            }
        }
    }
}
