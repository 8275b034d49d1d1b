/*
 * Computes the delay before a retry. The base delay is doubled once per attempt and capped at the
 * maximum. A symmetric random jitter of up to the given ratio then spreads it. The defaults are a
 * 1 s base, a 60 s cap and ±20% jitter.
 */
package com.platform.sdk.analytics;

public final class RetryBackoffPolicy {
    private final long baseDelayMillis;
    private final long maxDelayMillis;
    private final double jitterRatio;

    public RetryBackoffPolicy() {
        this(1_000L, 60_000L, 0.20d);
    }

    public RetryBackoffPolicy(long baseDelayMillis, long maxDelayMillis, double jitterRatio) {
        if (baseDelayMillis <= 0L) {
            throw new IllegalArgumentException("baseDelayMillis must be positive");
        }
        if (maxDelayMillis < baseDelayMillis) {
            throw new IllegalArgumentException("maxDelayMillis must be >= baseDelayMillis");
        }
        if (jitterRatio < 0.0d || jitterRatio > 1.0d) {
            throw new IllegalArgumentException("jitterRatio must be between 0 and 1");
        }
        this.baseDelayMillis = baseDelayMillis;
        this.maxDelayMillis = maxDelayMillis;
        this.jitterRatio = jitterRatio;
    }

    /**
     * With the defaults, attempt 3 gives 1000 * 8 = 8000 ms. A random value of 0.75 gives a
     * multiplier of 1 + (1.5 - 1) * 0.2 = 1.1, so the result is 8800 ms. random is meant to lie in
     * [0, 1]; the result always lies in [1, maxDelayMillis].
     */
    public long nextDelayMillis(int attempt, double random) {
        long exponentialMillis;
        // The attempt is clamped to 0..20, so the shift stays at or below 2^20 and negative
        // attempts use a multiplier of 1.
        long multiplier = 1L << Math.max(0, Math.min(attempt, 20));
        try {
            exponentialMillis = Math.multiplyExact(baseDelayMillis, multiplier);
        } catch (ArithmeticException overflow) {
            // If base times multiplier overflows a long, the delay falls back to the cap instead
            // of wrapping.
            exponentialMillis = maxDelayMillis;
        }
        long capped = Math.min(exponentialMillis, maxDelayMillis);
        double clampedRandom = Math.max(0.0d, Math.min(random, 1.0d));
        double jitterMultiplier = 1.0d + ((clampedRandom * 2.0d) - 1.0d) * jitterRatio;
        long jittered = Math.round(capped * jitterMultiplier);
        // Clamping after jitter cuts off upward jitter at the cap: 60000 * 1.2 still returns
        // 60000.
        return Math.max(1L, Math.min(maxDelayMillis, jittered));
    }
}
