package com.platform.sdk.consent;

/**
 * Public consent registry or policy entry.
 */
public final class AccountConsentRegistryItem {
    private final String productId;
    private final String scope;
    private final String consentCode;
    private final String policyVersion;
    private final String title;
    private final String policyBody;
    /**
     * The hash is stored as received. Nothing in this class compares it against policyBody.
     */
    private final String policyBodySha256;
    private final String effectiveAt;
    private final boolean required;
    private final String status;
    private final String publishedAt;
    private final String deactivatedAt;

    /**
     * This takes twelve positional arguments, eleven of them Strings. Both registry() and
     * parsePolicy() must pass them in exactly this order.
     */
    AccountConsentRegistryItem(String productId, String scope, String consentCode, String policyVersion, String title, String policyBody, String policyBodySha256, String effectiveAt, boolean required, String status, String publishedAt, String deactivatedAt) {
        this.productId = productId;
        this.scope = scope;
        this.consentCode = consentCode;
        this.policyVersion = policyVersion;
        this.title = title;
        this.policyBody = policyBody;
        this.policyBodySha256 = policyBodySha256;
        this.effectiveAt = effectiveAt;
        this.required = required;
        this.status = status;
        // publishedAt and deactivatedAt are the only fields passed through clean, so only these
        // two are guaranteed non-null. Every other field keeps whatever value it was given.
        this.publishedAt = clean(publishedAt);
        this.deactivatedAt = clean(deactivatedAt);
    }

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
     * Returns the display title.
     */
    public String title() { return title; }
    /**
     * Returns the policy body.
     */
    public String policyBody() { return policyBody; }
    /**
     * Returns the policy-body SHA-256.
     */
    public String policyBodySha256() { return policyBodySha256; }
    /**
     * Returns when this policy becomes effective.
     */
    public String effectiveAt() { return effectiveAt; }
    /**
     * Returns whether this consent is required.
     */
    public boolean required() { return required; }
    /**
     * Returns the policy status.
     */
    public String status() { return status; }
    /**
     * Returns when this policy was published, or an empty string.
     */
    public String publishedAt() { return publishedAt; }
    /**
     * Returns when this policy was deactivated, or an empty string.
     */
    public String deactivatedAt() { return deactivatedAt; }

    /**
     * Maps null to "" and returns every other value unchanged, including whitespace.
     */
    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
