/*
 * Encodes and decodes base64url without padding, using a 64-character alphabet and a reverse
 * lookup table built from it. Encoding writes 2, 3 or 4 characters per 3-byte group, depending on
 * how many bytes remain. Decoding adds 6 bits per character and emits a byte whenever 8 are
 * buffered, rejecting '=' and any character outside the alphabet. The UTF-8 helpers wrap both
 * directions.
 */
package com.platform.sdk.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** RFC 4648 base64url without padding. */
public final class PlatformBase64Url {
  private static final char[] ENCODE =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
  /**
   * Indexed by character code; -1 marks characters outside the alphabet, such as '=', '+' and '/'.
   */
  private static final int[] DECODE = new int[128];

  static {
    Arrays.fill(DECODE, -1);
    for (int i = 0; i < ENCODE.length; i++) {
      DECODE[ENCODE[i]] = i;
    }
  }

  private PlatformBase64Url() {}

  public static String encode(byte[] input) {
    if (input == null) {
      throw new IllegalArgumentException("input is required");
    }
    // Reserves ceil(n*4/3) characters: 4 bytes give (16+2)/3 = 6.
    StringBuilder output = new StringBuilder((input.length * 4 + 2) / 3);
    for (int i = 0; i < input.length; i += 3) {
      int b0 = input[i] & 0xff;
      int b1 = i + 1 < input.length ? input[i + 1] & 0xff : 0;
      int b2 = i + 2 < input.length ? input[i + 2] & 0xff : 0;
      output.append(ENCODE[b0 >>> 2]);
      output.append(ENCODE[((b0 & 0x03) << 4) | (b1 >>> 4)]);
      // Characters are written only for bytes that exist, so a trailing single byte yields 2
      // characters and two bytes yield 3, with no padding.
      if (i + 1 < input.length) {
        output.append(ENCODE[((b1 & 0x0f) << 2) | (b2 >>> 6)]);
      }
      if (i + 2 < input.length) {
        output.append(ENCODE[b2 & 0x3f]);
      }
    }
    return output.toString();
  }

  public static String encodeUtf8(String input) {
    if (input == null) {
      throw new IllegalArgumentException("value is required");
    }
    return encode(input.getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] decode(String input) {
    // A length of 4k+1 leaves a lone 6-bit group, which cannot form a byte.
    if (input == null || input.length() % 4 == 1) {
      throw new IllegalArgumentException("invalid base64url value");
    }
    if (input.isEmpty()) {
      return new byte[0];
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream(input.length() * 3 / 4);
    int buffer = 0;
    int bits = 0;
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c >= DECODE.length || DECODE[c] < 0) {
        throw new IllegalArgumentException("invalid base64url value");
      }
      buffer = (buffer << 6) | DECODE[c];
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        // Only the newest 8 bits are taken; older bits left higher in buffer, even after shifts
        // overflow the int, are masked away.
        output.write((buffer >>> bits) & 0xff);
      }
    }
    // Leftover bits must be zero, so each byte string has exactly one accepted encoding: "AQ"
    // leaves 16 & 15 = 0 and decodes to the byte 1, while "AB" leaves 1 and is rejected.
    if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
      throw new IllegalArgumentException("invalid base64url padding bits");
    }
    return output.toByteArray();
  }

  public static String decodeUtf8(String input) {
    return new String(decode(input), StandardCharsets.UTF_8);
  }
}
