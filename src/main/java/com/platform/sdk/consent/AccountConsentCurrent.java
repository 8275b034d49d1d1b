package com.platform.sdk.consent;

/**
 * Current account consent state for one scope plus consent code.
 */
public final class AccountConsentCurrent {
    /**
     * Values are stored as parsed. Only revokedAt is normalised.
     */
    private final String accountId;
    private final String productId;
    private final String scope;
    private final String consentCode;
    private final String policyVersion;
    private final String decision;
    private final String decisionId;
    private final String updatedAt;
    private final String revokedAt;

    AccountConsentCurrent(String accountId, String productId, String scope, String consentCode, String policyVersion, String decision, String decisionId, String updatedAt, String revokedAt) {
        this.accountId = accountId;
        this.productId = productId;
        this.scope = scope;
        this.consentCode = consentCode;
        this.policyVersion = policyVersion;
        this.decision = decision;
        this.decisionId = decisionId;
        this.updatedAt = updatedAt;
        // A null revoked_at becomes "", so callers test isEmpty() rather than null. isGranted is
        // true only for the exact, case-sensitive value "granted".
        this.revokedAt = revokedAt == null ? "" : revokedAt;
    }

    /**
     * Returns the account identifier.
     */
    public String accountId() { return accountId; }
    /**
     * Returns the product identifier.
     */
    public String productId() { return productId; }
    /**
     * Returns the product-defined consent scope.
     */
    public String scope() { return scope; }
    /**
     * Returns the stable consent code.
     */
    public String consentCode() { return consentCode; }
    /**
     * Returns the policy version.
     */
    public String policyVersion() { return policyVersion; }
    /**
     * Returns the current decision.
     */
    public String decision() { return decision; }
    /**
     * Returns the decision identifier.
     */
    public String decisionId() { return decisionId; }
    /**
     * Returns when the current state was updated.
     */
    public String updatedAt() { return updatedAt; }
    /**
     * Returns when this current state was revoked, or an empty string.
     */
    public String revokedAt() { return revokedAt; }
    /**
     * Returns the current granted state.
     */
    public boolean isGranted() { return "granted".equals(decision); }
}
