/*
 * Delivers a token service result; OidcSessionLifecycle honours only the first call.
 */
package com.platform.sdk.auth;

public interface OidcTokenServiceCallback {

    void onSuccess(OidcTokenServiceResponse response);

    void onError(RuntimeException error);
}
