/*
 * Holds the anonymous id in a field, synchronized on the store; clear() sets it back to null.
 */
package com.platform.sdk.analytics;

public final class InMemoryAnonymousIdStore implements AnonymousIdStore {
    private String value;

    @Override
    public synchronized String load() {
        return value;
    }

    @Override
    public synchronized void save(String value) {
        this.value = value;
    }

    @Override
    public synchronized void clear() {
        this.value = null;
    }
}
