package com.bradalor.account.data;

import com.platform.sdk.core.PlatformSdkException;

/**
 * An account-API HTTP failure. The base {@link PlatformSdkException} carries
 * the status, code, message, request id and details; this adds whether the
 * failing call was authenticated.
 */
public class AccountHttpException extends PlatformSdkException {
    private final boolean authenticated;

    public AccountHttpException(int statusCode, String code, String message,
                                String requestId, String details, boolean authenticated) {
        super(statusCode, code, message, requestId, details);
        // AccountApi sets this to false for login, OTP, reset and registry calls, and to true for
        // bearer calls, including NO_SESSION.
        this.authenticated = authenticated;
    }

    /** Whether the failing call carried a bearer token. / 失败请求是否携带凭证。 */
    public boolean authenticated() { return authenticated; }
}
