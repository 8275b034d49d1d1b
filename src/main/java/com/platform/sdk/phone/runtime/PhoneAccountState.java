/*
 * Pairs a PhoneAccountStateStatus with an optional PhoneAccountOverview. Because the constructor
 * is private, states come only from the four static factories. The factories for active and
 * restricted states also require the overview's own status string to match.
 */
package com.platform.sdk.phone.runtime;

import java.util.Objects;

/**
 * Account state for the phone SDK.
 */
public final class PhoneAccountState {
    private final PhoneAccountStateStatus status;
    private final PhoneAccountOverview overview;

    /**
     * ACTIVE and RESTRICTED require an overview, while SIGNED_OUT and TEMPORARILY_UNAVAILABLE
     * forbid one; a null status throws NullPointerException before these checks.
     */
    private PhoneAccountState(PhoneAccountStateStatus status, PhoneAccountOverview overview) {
        this.status = Objects.requireNonNull(status, "status");
        if ((status == PhoneAccountStateStatus.ACTIVE
                || status == PhoneAccountStateStatus.RESTRICTED)
                && overview == null) {
            throw new IllegalArgumentException(
                    "overview is required for account state " + status
            );
        }
        if ((status == PhoneAccountStateStatus.SIGNED_OUT
                || status == PhoneAccountStateStatus.TEMPORARILY_UNAVAILABLE)
                && overview != null) {
            throw new IllegalArgumentException(
                    "overview must be absent for account state " + status
            );
        }
        this.overview = overview;
    }

    public static PhoneAccountState signedOut() {
        return new PhoneAccountState(PhoneAccountStateStatus.SIGNED_OUT, null);
    }

    public static PhoneAccountState temporarilyUnavailable() {
        return new PhoneAccountState(
                PhoneAccountStateStatus.TEMPORARILY_UNAVAILABLE,
                null
        );
    }

    /**
     * Ties the state to the overview's own status, so an overview built as "restricted" cannot
     * become an ACTIVE state; a null overview throws NullPointerException at overview.status().
     */
    public static PhoneAccountState active(PhoneAccountOverview overview) {
        if (!"active".equals(overview.status())) {
            throw new IllegalArgumentException("active overview required");
        }
        return new PhoneAccountState(PhoneAccountStateStatus.ACTIVE, overview);
    }

    /**
     * Mirrors active: only an overview whose status is "restricted" is accepted.
     */
    public static PhoneAccountState restricted(PhoneAccountOverview overview) {
        if (!"restricted".equals(overview.status())) {
            throw new IllegalArgumentException("restricted overview required");
        }
        return new PhoneAccountState(PhoneAccountStateStatus.RESTRICTED, overview);
    }

    public PhoneAccountStateStatus status() {
        return status;
    }

    /**
     * Null for signed-out and temporarily unavailable states, and non-null for active and
     * restricted ones.
     */
    public PhoneAccountOverview overview() {
        return overview;
    }
}
