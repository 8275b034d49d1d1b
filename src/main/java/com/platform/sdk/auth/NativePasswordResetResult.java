/*
 * Holds the outcome of a password reset, built from a JSON body by fromJson. Only reset is read
 * with a required getter. The ids, next action and setup flag are read with plain field getters
 * and stored without checks, so callers must allow for null. Tokens are parsed by
 * NativeAccountTokenPair.fromJson only when the body has a tokens object.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativePasswordResetResult {
    private final boolean reset;
    private final String accountId;
    private final String endpointId;
    private final NativeAccountTokenPair tokens;
    private final String nextAction;
    /**
     * Boxed, so it can hold null as well as true or false.
     */
    private final Boolean requiresPasswordSetup;

    NativePasswordResetResult(
            boolean reset,
            String accountId,
            String endpointId,
            NativeAccountTokenPair tokens,
            String nextAction,
            Boolean requiresPasswordSetup
    ) {
        this.reset = reset;
        this.accountId = accountId;
        this.endpointId = endpointId;
        this.tokens = tokens;
        this.nextAction = nextAction;
        this.requiresPasswordSetup = requiresPasswordSetup;
    }

    public boolean reset() {
        return reset;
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

    public String nextAction() {
        return nextAction;
    }

    public Boolean requiresPasswordSetup() {
        return requiresPasswordSetup;
    }

    static NativePasswordResetResult fromJson(String body) {
        // session and account are in the accepted list, but no field below reads them.
        NativeAccountTokenPair.requireAllowedKeys(
                body,
                new String[]{
                        "reset",
                        "account_id",
                        "endpoint_id",
                        "tokens",
                        "session",
                        "account",
                        "next_action",
                        "requires_password_setup"
                }
        );
        // A null result leaves tokens null instead of passing null to
        // NativeAccountTokenPair.fromJson.
        String tokensJson = PlatformJson.objectField(body, "tokens");
        return new NativePasswordResetResult(
                PlatformJson.requiredBoolean(body, "reset"),
                PlatformJson.stringField(body, "account_id"),
                PlatformJson.stringField(body, "endpoint_id"),
                tokensJson == null ? null : NativeAccountTokenPair.fromJson(tokensJson),
                PlatformJson.stringField(body, "next_action"),
                PlatformJson.booleanField(body, "requires_password_setup")
        );
    }
}
