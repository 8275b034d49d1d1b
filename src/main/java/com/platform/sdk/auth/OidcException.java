package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSdkException;

/**
 * OIDC and BFF error: an SDK error with no request or trace id. The constructor sets no cause, so
 * one can be attached later with initCause.
 */
public final class OidcException extends PlatformSdkException {

    public OidcException(int statusCode, String code, String message) {
        super(statusCode, code, message, null, null);
    }
}
