/*
 * Immutable record of whether one AI capability can be used, with its quota state, depletion
 * policy and reason. The package-private constructor checks each coded field against a fixed set
 * and throws IllegalArgumentException on any other value, so only code in this package can create
 * instances.
 */
package com.platform.sdk.ai;

public final class AiCapabilityAvailability {
    private final String capabilityCode;
    private final boolean available;
    private final String quotaState;
    private final String depletionPolicy;
    private final String reasonCode;

    AiCapabilityAvailability(
            String capabilityCode,
            boolean available,
            String quotaState,
            String depletionPolicy,
            String reasonCode) {
        if (!AiCapabilityCode.isValid(capabilityCode)) {
            throw new IllegalArgumentException("unsupported AI capability code");
        }
        // Quota state must be one of three literals. A null state or policy also fails, because
        // each check calls equals on the literal.
        if (!"available".equals(quotaState)
                && !"exhausted".equals(quotaState)
                && !"unknown".equals(quotaState)) {
            throw new IllegalArgumentException("unsupported quota state");
        }
        if (!"deny".equals(depletionPolicy) && !"product_decides".equals(depletionPolicy)) {
            throw new IllegalArgumentException("unsupported depletion policy");
        }
        this.capabilityCode = capabilityCode;
        this.available = available;
        this.quotaState = quotaState;
        this.depletionPolicy = depletionPolicy;
        // A null reason is stored as an empty string, so reasonCode() never returns null.
        this.reasonCode = reasonCode == null ? "" : reasonCode;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    public boolean available() {
        return available;
    }

    public String quotaState() {
        return quotaState;
    }

    public String depletionPolicy() {
        return depletionPolicy;
    }

    public String reasonCode() {
        return reasonCode;
    }
}
