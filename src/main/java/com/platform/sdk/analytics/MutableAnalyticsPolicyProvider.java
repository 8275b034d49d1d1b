/*
 * Holds the active runtime policy in an AtomicReference, so a policy set by update() is what
 * currentPolicy() returns on any thread.
 */
package com.platform.sdk.analytics;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class MutableAnalyticsPolicyProvider implements AnalyticsPolicyProvider {
    private final AtomicReference<AnalyticsRuntimePolicy> policy;

    /**
     * Requires an initial policy, so currentPolicy() never returns null; null initial or
     * replacement policies throw NullPointerException.
     */
    public MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy initialPolicy) {
        this.policy = new AtomicReference<AnalyticsRuntimePolicy>(
                Objects.requireNonNull(initialPolicy, "initialPolicy"));
    }

    public void update(AnalyticsRuntimePolicy nextPolicy) {
        policy.set(Objects.requireNonNull(nextPolicy, "nextPolicy"));
    }

    @Override
    public AnalyticsRuntimePolicy currentPolicy() {
        return policy.get();
    }
}
