package com.platform.sdk.consent;

import java.util.Objects;

/**
 * Reads and updates the locally stored consent snapshot.
 */
public final class PlatformConsentManager {
    private final ConsentStore store;

    public PlatformConsentManager(ConsentStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Returns the latest consent snapshot.
     */
    public ConsentSnapshot current() {
        // The store contract allows null when nothing is saved, and null is turned into deny-all
        // here, so callers never receive null.
        ConsentSnapshot snapshot = store.load();
        return snapshot == null ? ConsentSnapshot.deniedByDefault() : snapshot;
    }

    /**
     * Saves a consent update and returns the stored snapshot.
     */
    public ConsentSnapshot update(ConsentUpdate update) {
        // A null update throws NullPointerException before anything is stored. The returned
        // snapshot is the same instance that was saved.
        ConsentSnapshot snapshot = new ConsentSnapshot(
                update.policyVersion(),
                update.analyticsGranted(),
                update.personalizationGranted(),
                update.crashGranted(),
                update.updatedAtEpochMillis()
        );
        store.save(snapshot);
        return snapshot;
    }

    /**
     * Stores a snapshot with every consent denied for the policy version.
     */
    public ConsentSnapshot withdrawAll(String policyVersion, long updatedAtEpochMillis) {
        // Sets only the version and the time. Builder defaults leave all three flags false. A
        // blank policyVersion throws before the store is touched.
        return update(ConsentUpdate.builder()
                .policyVersion(policyVersion)
                .updatedAtEpochMillis(updatedAtEpochMillis)
                .build());
    }
}
