/*
 * Defines storage for the anonymous identifier, with loading, saving and clearing.
 */
package com.platform.sdk.analytics;

public interface AnonymousIdStore {
    String load();

    void save(String value);

    void clear();
}
