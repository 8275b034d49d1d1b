package com.platform.sdk.consent;

/**
 * Consent decision submitted to the Account Consent service.
 */
public final class AccountConsentDecision {
    private final String scope;
    private final String consentCode;
    private final String policyVersion;
    private final String decision;
    private final String source;

    /**
     * Requires scope, consent code, policy version, and a valid decision.
     */
    public AccountConsentDecision(String scope, String consentCode, String policyVersion, String decision, String source) {
        // Whitespace-only values are rejected, but accepted values are stored untrimmed, so "
        // marketing" keeps its leading space.
        this.scope = required(scope, "scope");
        this.consentCode = required(consentCode, "consentCode");
        this.policyVersion = required(policyVersion, "policyVersion");
        // This is an exact, case-sensitive match, so "Granted" is rejected. A null decision also
        // fails here.
        if (!"granted".equals(decision) && !"denied".equals(decision) && !"revoked".equals(decision)) {
            throw new IllegalArgumentException("decision must be granted, denied, or revoked");
        }
        this.decision = decision;
        // A null source becomes "", which decide() treats as "leave the field out".
        this.source = source == null ? "" : source;
    }

    /**
     * Returns the product-defined consent scope.
     */
    public String scope() { return scope; }
    /**
     * Returns the stable consent code.
     */
    public String consentCode() { return consentCode; }
    /**
     * Returns the policy version being decided.
     */
    public String policyVersion() { return policyVersion; }
    /**
     * Returns the consent decision.
     */
    public String decision() { return decision; }
    /**
     * Returns the optional product-supplied source value.
     */
    public String source() { return source; }

    private static String required(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value;
    }
}
