package com.platform.sdk.consent;

/**
 * Persists the latest consent snapshot.
 */
public interface ConsentStore {
    /**
     * Loads the current snapshot, or null when no snapshot exists.
     */
    ConsentSnapshot load();

    /**
     * Saves the full consent snapshot.
     */
    void save(ConsentSnapshot snapshot);

    /**
     * Clears all consent state. Subsequent reads should deny capabilities.
     */
    void clear();
}
