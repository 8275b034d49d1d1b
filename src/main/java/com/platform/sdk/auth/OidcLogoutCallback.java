/*
 * Receives the single outcome of revokeAndClear: completion or the failure.
 */
package com.platform.sdk.auth;

public interface OidcLogoutCallback {
    void onComplete();

    void onError(RuntimeException exception);
}
