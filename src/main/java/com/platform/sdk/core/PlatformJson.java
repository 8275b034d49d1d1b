/*
 * Reads single fields out of a JSON object held as a string, without building a tree. Each field
 * accessor calls fieldRange, which walks the object's top-level members and returns the start and
 * end offsets of the named member's raw value text. The typed accessors then check the first
 * character or the whole slice of that range and convert it, with unescape turning string contents
 * into Java text and escape doing the reverse for output. Nested objects and arrays come back as
 * raw substrings, so deeper levels are read by passing that substring back in. objectKeys walks
 * the same grammar separately to list and validate all keys, and parse errors are reported as
 * IllegalArgumentException from invalid.
 */
package com.platform.sdk.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PlatformJson {
    private PlatformJson() {
    }

    /**
     * Rejects an absent or non-string field and also a value that is only whitespace, but returns
     * the value untrimmed; for example "  a " comes back with its spaces.
     */
    public static String requiredString(String json, String name) {
        String value = stringField(json, name);
        if (value == null || value.trim().isEmpty()) throw invalid("missing " + name);
        return value;
    }

    /**
     * Unlike requiredString, an empty or blank string is returned as it is; only a missing field
     * or one whose value is not a string throws.
     */
    public static String requiredStringAllowEmpty(String json, String name) {
        String value = stringField(json, name);
        if (value == null) throw invalid("missing " + name);
        return value;
    }

    /**
     * Returns null both when the field is absent and when its value is not a string (a number or
     * the literal null), so callers cannot tell those cases apart.
     */
    public static String stringField(String json, String name) {
        Range range = fieldRange(json, name);
        if (range == null || json.charAt(range.start) != '"') return null;
        int end = findStringEnd(json, range.start);
        // findValueEnd ended the range one past this same closing quote, so end + 1 equals
        // range.end for any value fieldRange accepted; a mismatch is reported as an invalid field.
        if (end < 0 || end + 1 != range.end) throw invalid("invalid " + name);
        // The slice excludes both quotes; for the raw text "a\"b" the slice a\"b unescapes to a"b.
        return unescape(json.substring(range.start + 1, end));
    }

    public static String requiredObject(String json, String name) {
        String value = objectField(json, name);
        if (value == null) throw invalid("missing " + name);
        return value;
    }

    /**
     * Returns the member's raw text from its opening brace through the matching closing brace,
     * nested content included, so it can be passed back into these accessors; null for an absent
     * or non-object value.
     */
    public static String objectField(String json, String name) {
        Range range = fieldRange(json, name);
        if (range == null || json.charAt(range.start) != '{') return null;
        return json.substring(range.start, range.end);
    }

    /**
     * True only for a present member whose value is exactly the literal null; an absent field
     * gives false, so an explicit null can be told apart from omission.
     */
    public static boolean isNullField(String json, String name) {
        Range range = fieldRange(json, name);
        return range != null && "null".equals(json.substring(range.start, range.end));
    }

    public static long requiredLong(String json, String name) {
        Long value = longField(json, name);
        if (value == null) throw invalid("missing " + name);
        return value;
    }

    /**
     * The raw slice, already stripped of trailing whitespace by findValueEnd, goes straight to
     * Long.valueOf; a quoted number such as "5", a fraction such as 1.5 or a value outside the
     * long range throws as invalid rather than returning null.
     */
    public static Long longField(String json, String name) {
        Range range = fieldRange(json, name);
        if (range == null) return null;
        try {
            return Long.valueOf(json.substring(range.start, range.end));
        } catch (NumberFormatException error) {
            throw invalid("invalid " + name);
        }
    }

    /**
     * Double.parseDouble accepts forms such as 1e3; the isFinite check then rejects results like
     * NaN, Infinity or the overflow of 1e400. The invalid thrown inside the try is a plain
     * IllegalArgumentException, so the NumberFormatException handler does not catch it.
     */
    public static double requiredDouble(String json, String name) {
        Range range = fieldRange(json, name);
        if (range == null) throw invalid("missing " + name);
        try {
            double value = Double.parseDouble(json.substring(range.start, range.end));
            if (!Double.isFinite(value)) throw invalid("invalid " + name);
            return value;
        } catch (NumberFormatException error) {
            throw invalid("invalid " + name);
        }
    }

    public static boolean requiredBoolean(String json, String name) {
        Boolean value = booleanField(json, name);
        if (value == null) throw invalid("missing " + name);
        return value.booleanValue();
    }

    /**
     * Only the exact literals true and false are accepted; a present value such as "true" in
     * quotes or 1 throws instead of returning null.
     */
    public static Boolean booleanField(String json, String name) {
        Range range = fieldRange(json, name);
        if (range == null) return null;
        String value = json.substring(range.start, range.end);
        if ("true".equals(value)) return Boolean.TRUE;
        if ("false".equals(value)) return Boolean.FALSE;
        throw invalid("invalid " + name);
    }

    /**
     * Walks the array located by requiredArrayRange element by element, requiring each element to
     * start with a brace and slicing it with findCompositeEnd. range.end - 1 is the closing
     * bracket, so the loop stops there or at the ']' that nextArrayItem lands on. An empty array,
     * even with only whitespace inside, gives an empty list.
     */
    public static List<String> objectArray(String json, String name) {
        Range range = requiredArrayRange(json, name);
        List<String> values = new ArrayList<String>();
        int index = skipWhitespace(json, range.start + 1);
        while (index < range.end - 1 && json.charAt(index) != ']') {
            if (json.charAt(index) != '{') throw invalid(name + " must contain objects");
            int end = findCompositeEnd(json, index);
            // The element has to close within the array's own range.
            if (end < 0 || end > range.end) throw invalid("invalid " + name);
            values.add(json.substring(index, end));
            // nextArrayItem consumes the separator after the element, so two elements with no
            // comma between them throw.
            index = nextArrayItem(json, end, range.end, name);
        }
        return values;
    }

    /**
     * Same walk as objectArray but for string elements, each one unescaped; here end is the
     * closing quote's index, hence end + 1 for both the bounds check and the next position.
     */
    public static List<String> stringArray(String json, String name) {
        Range range = requiredArrayRange(json, name);
        List<String> values = new ArrayList<String>();
        int index = skipWhitespace(json, range.start + 1);
        while (index < range.end - 1 && json.charAt(index) != ']') {
            if (json.charAt(index) != '"') throw invalid(name + " must contain strings");
            int end = findStringEnd(json, index);
            if (end < 0 || end + 1 > range.end) throw invalid("invalid " + name);
            values.add(unescape(json.substring(index + 1, end)));
            index = nextArrayItem(json, end + 1, range.end, name);
        }
        return values;
    }

    public static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append("\\u");
                        String hex = Integer.toHexString(c);
                        // toHexString gives no leading zeros, so the output is padded to four
                        // digits.
                        for (int pad = hex.length(); pad < 4; pad++) out.append('0');
                        out.append(hex);
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Validates the whole top-level object and returns its keys in document order. Unlike
     * fieldRange, it rejects a repeated key, a trailing comma and any non-whitespace text after
     * the closing brace. Values are only skipped over with findValueEnd, not checked beyond their
     * extent.
     */
    public static List<String> objectKeys(String json) {
        if (json == null) throw invalid("JSON object is required");
        int index = skipWhitespace(json, 0);
        if (index >= json.length() || json.charAt(index) != '{') {
            throw invalid("JSON object is required");
        }
        index++;
        Set<String> keys = new LinkedHashSet<String>();
        while (true) {
            index = skipWhitespace(json, index);
            if (index >= json.length()) throw invalid("invalid JSON object");
            if (json.charAt(index) == '}') {
                index++;
                break;
            }
            if (json.charAt(index) != '"') throw invalid("invalid JSON object");
            int end = findStringEnd(json, index);
            if (end < 0) throw invalid("invalid JSON key");
            String key = unescape(json.substring(index + 1, end));
            // LinkedHashSet.add returns false for a key already seen, which detects duplicates
            // while keeping first-seen order.
            if (!keys.add(key)) throw invalid("duplicate JSON field: " + key);
            index = skipWhitespace(json, end + 1);
            if (index >= json.length() || json.charAt(index) != ':') {
                throw invalid("invalid JSON object");
            }
            index = skipWhitespace(json, index + 1);
            end = findValueEnd(json, index);
            if (end < 0) throw invalid("invalid JSON value");
            // After a value, a comma must be followed by another member, while a closing brace
            // loops back so that the top of the loop consumes it and breaks.
            index = skipWhitespace(json, end);
            if (index < json.length() && json.charAt(index) == ',') {
                index = skipWhitespace(json, index + 1);
                if (index >= json.length() || json.charAt(index) == '}') {
                    throw invalid("trailing comma is not allowed");
                }
                continue;
            }
            if (index < json.length() && json.charAt(index) == '}') continue;
            throw invalid("invalid JSON object");
        }
        index = skipWhitespace(json, index);
        if (index != json.length()) throw invalid("trailing JSON data is not allowed");
        return new ArrayList<String>(keys);
    }

    /**
     * An absent field and a non-array value are both reported as missing.
     */
    private static Range requiredArrayRange(String json, String name) {
        Range range = fieldRange(json, name);
        if (range == null || json.charAt(range.start) != '[') throw invalid("missing " + name);
        return range;
    }

    /**
     * Called with the position just past an element. It returns the start of the next element
     * after a comma, or the index of the closing ']' so that the caller's loop ends. Reaching end
     * without finding either throws.
     */
    private static int nextArrayItem(String json, int index, int end, String name) {
        index = skipWhitespace(json, index);
        if (index >= end) throw invalid("invalid " + name);
        if (json.charAt(index) == ',') return skipWhitespace(json, index + 1);
        if (json.charAt(index) != ']') throw invalid("invalid " + name);
        return index;
    }

    /**
     * Scans the top-level members in order and returns the value range of the first key equal to
     * name, comparing the unescaped key. Other members' values are skipped whole with
     * findValueEnd, so keys inside nested objects are never matched. Returns null for a null json
     * or name, or when the closing brace is reached without a match; text after the matched member
     * is not examined.
     */
    private static Range fieldRange(String json, String name) {
        if (json == null || name == null) return null;
        int index = skipWhitespace(json, 0);
        if (index >= json.length() || json.charAt(index) != '{') {
            throw invalid("JSON object is required");
        }
        index++;
        while (true) {
            if (index >= json.length()) throw invalid("invalid JSON object");
            index = skipWhitespace(json, index);
            if (index < json.length() && json.charAt(index) == '}') return null;
            if (index >= json.length() || json.charAt(index) != '"') {
                throw invalid("invalid JSON object");
            }
            int keyEnd = findStringEnd(json, index);
            if (keyEnd < 0) throw invalid("invalid JSON key");
            String key = unescape(json.substring(index + 1, keyEnd));
            index = skipWhitespace(json, keyEnd + 1);
            if (index >= json.length() || json.charAt(index) != ':') {
                throw invalid("invalid JSON object");
            }
            index = skipWhitespace(json, index + 1);
            int valueStart = index;
            int valueEnd = findValueEnd(json, valueStart);
            if (valueEnd < 0) throw invalid("invalid JSON value");
            // Stopping at the first match means a later member with the same key is never seen
            // here.
            if (name.equals(key)) return new Range(valueStart, valueEnd);
            index = skipWhitespace(json, valueEnd);
            if (index < json.length() && json.charAt(index) == ',') {
                index++;
                continue;
            }
            if (index < json.length() && json.charAt(index) == '}') return null;
            throw invalid("invalid JSON object");
        }
    }

    /**
     * Returns the index just past a value that starts at index: after the closing quote for a
     * string, after the matching bracket for an object or array, and otherwise at the next ',',
     * '}' or ']' with trailing whitespace dropped. In {"a": 12 ,"b":1} the value at 12 ends before
     * the space, giving the slice 12. Returns -1 when no value text is there.
     */
    private static int findValueEnd(String json, int index) {
        if (index >= json.length()) return -1;
        char first = json.charAt(index);
        if (first == '"') {
            int end = findStringEnd(json, index);
            return end < 0 ? -1 : end + 1;
        }
        if (first == '{' || first == '[') return findCompositeEnd(json, index);
        int end = index;
        while (end < json.length()
                && json.charAt(end) != ','
                && json.charAt(end) != '}'
                && json.charAt(end) != ']') {
            end++;
        }
        while (end > index && Character.isWhitespace(json.charAt(end - 1))) end--;
        return end == index ? -1 : end;
    }

    /**
     * start is the opening quote. A backslash makes the next char literal, so \" does not end the
     * string; returns the closing quote's index, or -1 if the string is unterminated.
     */
    private static int findStringEnd(String json, int start) {
        boolean escaping = false;
        for (int i = start + 1; i < json.length(); i++) {
            char value = json.charAt(i);
            if (escaping) {
                escaping = false;
            } else if (value == '\\') {
                escaping = true;
            } else if (value == '"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts depth only for the bracket kind found at start and skips everything inside string
     * literals, so braces in text leave the depth unchanged. Returns one past the bracket that
     * brings depth back to zero, or -1 if that never happens.
     */
    private static int findCompositeEnd(String json, int start) {
        char open = json.charAt(start);
        char close = open == '{' ? '}' : ']';
        boolean inString = false;
        boolean escaping = false;
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char value = json.charAt(i);
            if (inString) {
                if (escaping) {
                    escaping = false;
                } else if (value == '\\') {
                    escaping = true;
                } else if (value == '"') {
                    inString = false;
                }
                continue;
            }
            if (value == '"') {
                inString = true;
            } else if (value == open) {
                depth++;
            } else if (value == close) {
                depth--;
                if (depth == 0) return i + 1;
            }
        }
        return -1;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch != '\\') {
                out.append(ch);
                continue;
            }
            i++;
            if (i >= value.length()) throw invalid("invalid JSON escape");
            char escaped = value.charAt(i);
            switch (escaped) {
                case '"':
                case '\\':
                case '/':
                    out.append(escaped);
                    break;
                case 'b':
                    out.append('\b');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'u':
                    // i is on the 'u', so the digits sit at i + 1 through i + 4, and i + 4 must
                    // still be a valid index.
                    if (i + 4 >= value.length()) throw invalid("invalid unicode escape");
                    try {
                        out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                    } catch (NumberFormatException error) {
                        throw invalid("invalid unicode escape");
                    }
                    i += 4;
                    break;
                default:
                    throw invalid("invalid JSON escape");
            }
        }
        return out.toString();
    }

    private static int skipWhitespace(String json, int index) {
        while (index < json.length() && Character.isWhitespace(json.charAt(index))) index++;
        return index;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Half-open offsets into the JSON text: start is the first char of the value and end is one
     * past its last.
     */
    private static final class Range {
        private final int start;
        private final int end;

        private Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
