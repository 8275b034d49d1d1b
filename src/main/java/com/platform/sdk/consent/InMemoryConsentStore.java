/*
 * Holds one snapshot in a field guarded by the instance lock. It starts as the deny-everything
 * snapshot, and clear resets it to that snapshot.
 */
package com.platform.sdk.consent;

/**
 * Process-local consent store.
 */
public final class InMemoryConsentStore implements ConsentStore {
    private ConsentSnapshot value = ConsentSnapshot.deniedByDefault();

    @Override
    public synchronized ConsentSnapshot load() {
        return value;
    }

    @Override
    public synchronized void save(ConsentSnapshot snapshot) {
        this.value = snapshot;
    }

    @Override
    public synchronized void clear() {
        this.value = ConsentSnapshot.deniedByDefault();
    }
}
