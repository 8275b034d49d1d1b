/*
 * Holds the fixed set of accepted product ids as an unmodifiable list. isValid checks membership
 * with equals, so null or differently cased ids fail, and requireValid turns that failure into
 * IllegalArgumentException.
 */
package com.platform.sdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlatformProductId {
    public static final String PHONE = "phone";
    public static final String LINGBAN = "lingban";

    private static final List<String> ALL = Collections.unmodifiableList(
            Arrays.asList(PHONE, LINGBAN)
    );

    private PlatformProductId() {
    }

    public static List<String> all() {
        return ALL;
    }

    public static boolean isValid(String productId) {
        return ALL.contains(productId);
    }

    public static void requireValid(String productId) {
        if (!isValid(productId)) {
            throw new IllegalArgumentException("Unsupported productId: " + productId);
        }
    }
}
