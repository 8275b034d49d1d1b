/*
 * Holds the reply to a token refresh. fromJson requires a tokens object and hands it to
 * NativeAccountTokenPair.fromJson, while the account and endpoint ids may be null.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Objects;

public final class NativeTokenRefreshResult {
    private final String accountId;
    private final String endpointId;
    private final NativeAccountTokenPair tokens;

    NativeTokenRefreshResult(String accountId, String endpointId, NativeAccountTokenPair tokens) {
        this.accountId = accountId;
        this.endpointId = endpointId;
        // Tokens are the one mandatory part; a null pair throws NullPointerException naming
        // tokens.
        this.tokens = Objects.requireNonNull(tokens, "tokens");
    }

    public String accountId() {
        return accountId;
    }

    public String endpointId() {
        return endpointId;
    }

    public NativeAccountTokenPair tokens() {
        return tokens;
    }

    static NativeTokenRefreshResult fromJson(String body) {
        return new NativeTokenRefreshResult(
                PlatformJson.stringField(body, "account_id"),
                PlatformJson.stringField(body, "endpoint_id"),
                NativeAccountTokenPair.fromJson(PlatformJson.requiredObject(body, "tokens"))
        );
    }
}
