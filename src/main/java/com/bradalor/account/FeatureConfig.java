package com.bradalor.account;

/**
 * Build-time feature flags.
 */
public final class FeatureConfig {

    /**
     * Holds only constants and is never instantiated.
     */
    private FeatureConfig() {
    }

    /**
     * Whether commerce features are enabled.
     */
    public static final boolean COMMERCE_ENABLED = false;
}
