/*
 * Percent-encodes the UTF-8 bytes of a string. The form variant keeps '*' and writes space as '+',
 * while the path variant escapes both ("%2A", "%20"). formDecode reverses form encoding, gathering
 * runs of escapes so multibyte characters decode whole.
 */
package com.platform.sdk.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Byte-level percent encoder and form decoder. */
public final class PlatformUrlEncoding {
    private PlatformUrlEncoding() { }

    /**
     * "a b*" becomes "a+b*".
     */
    public static String formComponent(String value) {
        return percentEncode(value, true);
    }

    /**
     * "a b*" becomes "a%20b%2A".
     */
    public static String pathSegment(String value) {
        return percentEncode(value, false);
    }

    /** Decodes application/x-www-form-urlencoded text. */
    public static String formDecode(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value is required");
        }
        StringBuilder output = new StringBuilder();
        int index = 0;
        while (index < value.length()) {
            char current = value.charAt(index);
            // A literal '+' means space, and an encoded plus arrives as "%2B".
            if (current == '+') {
                output.append(' ');
                index++;
                continue;
            }
            if (current != '%') {
                output.append(current);
                index++;
                continue;
            }
            // Consecutive escapes are buffered as bytes so "%C3%A9" decodes to "é"; invalid UTF-8
            // becomes U+FFFD through the String constructor.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (index < value.length() && value.charAt(index) == '%') {
                // Two characters must follow '%': "%4" or a trailing "%" throws, while "%41"
                // (length 3, index 0) passes.
                if (index + 2 >= value.length()) {
                    throw new IllegalArgumentException("invalid percent encoding");
                }
                // Character.digit accepts both hex cases, so "%c3" and "%C3" decode alike.
                int high = Character.digit(value.charAt(index + 1), 16);
                int low = Character.digit(value.charAt(index + 2), 16);
                if (high < 0 || low < 0) {
                    throw new IllegalArgumentException("invalid percent encoding");
                }
                bytes.write((high << 4) | low);
                index += 3;
            }
            output.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return output.toString();
    }

    private static String percentEncode(String value, boolean plusForSpace) {
        if (value == null) {
            throw new IllegalArgumentException("value is required");
        }
        StringBuilder output = new StringBuilder();
        for (byte rawByte : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking turns the signed byte into 0..255; "é" is bytes 0xC3 0xA9, so it becomes
            // "%C3%A9".
            int octet = rawByte & 0xff;
            if (unreserved(octet) || (plusForSpace && octet == '*')) {
                output.append((char) octet);
            } else if (plusForSpace && octet == ' ') {
                output.append('+');
            } else {
                output.append('%');
                // Hex digits are written in uppercase.
                output.append(Character.toUpperCase(Character.forDigit((octet >>> 4) & 0x0f, 16)));
                output.append(Character.toUpperCase(Character.forDigit(octet & 0x0f, 16)));
            }
        }
        return output.toString();
    }

    /**
     * RFC 3986 unreserved ASCII set; any byte of 0x80 or above is always escaped.
     */
    private static boolean unreserved(int value) {
        return (value >= 'a' && value <= 'z')
                || (value >= 'A' && value <= 'Z')
                || (value >= '0' && value <= '9')
                || value == '-' || value == '.' || value == '_' || value == '~';
    }
}
