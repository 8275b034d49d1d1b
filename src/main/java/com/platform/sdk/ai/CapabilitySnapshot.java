/*
 * Read-only view of a product's capability snapshot as built by CapabilitySnapshotClient, holding
 * the tier, feature codes and per-capability AI availability. The evaluation and expiry times are
 * kept as the server's strings, not parsed.
 */
package com.platform.sdk.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CapabilitySnapshot {
    private final String snapshotVersion;
    private final String productId;
    private final String tierCode;
    private final List<String> featureCodes;
    private final List<AiCapabilityAvailability> aiCapabilities;
    private final String evaluatedAt;
    private final String expiresAt;

    CapabilitySnapshot(String snapshotVersion, String productId, String tierCode, List<String> featureCodes,
                       List<AiCapabilityAvailability> aiCapabilities, String evaluatedAt, String expiresAt) {
        this.snapshotVersion = snapshotVersion;
        this.productId = productId;
        this.tierCode = tierCode;
        // Both lists are copied and then wrapped, so later changes to the caller's lists do not
        // show here and the accessors return lists that reject mutation; a null list throws at the
        // copy.
        this.featureCodes = Collections.unmodifiableList(new ArrayList<>(featureCodes));
        this.aiCapabilities = Collections.unmodifiableList(new ArrayList<>(aiCapabilities));
        this.evaluatedAt = evaluatedAt;
        this.expiresAt = expiresAt;
    }

    public String snapshotVersion() {
        return snapshotVersion;
    }

    public String productId() {
        return productId;
    }

    public String tierCode() {
        return tierCode;
    }

    public List<String> featureCodes() {
        return featureCodes;
    }

    public List<AiCapabilityAvailability> aiCapabilities() {
        return aiCapabilities;
    }

    public String evaluatedAt() {
        return evaluatedAt;
    }

    public String expiresAt() {
        return expiresAt;
    }
}
