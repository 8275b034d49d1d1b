package com.platform.sdk.phone.runtime;

/**
 * The kinds of {@link PhoneAccountState}; ACTIVE and RESTRICTED carry an account overview.
 */
public enum PhoneAccountStateStatus {
    SIGNED_OUT,
    TEMPORARILY_UNAVAILABLE,
    ACTIVE,
    RESTRICTED
}
