package com.platform.sdk.consent;

/**
 * Recorded consent decision returned by the Account Consent service.
 */
public final class AccountConsentRecordedDecision {
    private final String decisionId;
    private final String accountId;
    private final String productId;
    private final String scope;
    private final String consentCode;
    private final String policyVersion;
    private final String decision;
    private final String decidedAt;
    private final String revokedAt;

    /**
     * Parameter order matches the mapping in decide(). All nine parameters are Strings, so a
     * swapped pair still compiles.
     */
    AccountConsentRecordedDecision(String decisionId, String accountId, String productId, String scope, String consentCode, String policyVersion, String decision, String decidedAt, String revokedAt) {
        this.decisionId = decisionId;
        this.accountId = accountId;
        this.productId = productId;
        this.scope = scope;
        this.consentCode = consentCode;
        this.policyVersion = policyVersion;
        this.decision = decision;
        this.decidedAt = decidedAt;
        // Only revokedAt is normalised: null becomes "", so a decision that was never revoked
        // reads as an empty string. Other fields are kept exactly as given.
        this.revokedAt = revokedAt == null ? "" : revokedAt;
    }

    /**
     * Returns the decision identifier.
     */
    public String decisionId() { return decisionId; }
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
     * Returns the recorded decision.
     */
    public String decision() { return decision; }
    /**
     * Returns when the decision was recorded.
     */
    public String decidedAt() { return decidedAt; }
    /**
     * Returns when the decision was revoked, or an empty string.
     */
    public String revokedAt() { return revokedAt; }
}
