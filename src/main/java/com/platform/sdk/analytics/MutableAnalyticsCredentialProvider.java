/*
 * Holds the current grant in an AtomicReference so updates are visible to readers on other
 * threads.
 */
package com.platform.sdk.analytics;

import java.util.concurrent.atomic.AtomicReference;

public final class MutableAnalyticsCredentialProvider implements AnalyticsCredentialProvider {
    private final AtomicReference<String> grant = new AtomicReference<String>();

    public void update(String value) {
        grant.set(normalize(value));
    }

    public void clear() {
        grant.set(null);
    }

    @Override
    public String currentGrant() {
        return grant.get();
    }

    /**
     * Blank or null input becomes null, which clears the grant; other input is stored trimmed.
     */
    private static String normalize(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
