/*
 * Package name and signing-certificate SHA-256 digest of an app calling the broker. The digest is
 * trimmed, lower-cased, and must then be exactly 64 hex characters. This lets it compare directly
 * with a registration's normalized digests.
 */
package com.platform.sdk.auth;

import java.util.Locale;

public final class AccountBrokerCallerIdentity {
    private final String packageName;
    private final String certificateSha256;

    public AccountBrokerCallerIdentity(String packageName, String certificateSha256) {
        // The package name is trimmed but keeps its case, matching the exact lookup in
        // AccountBrokerPolicy.
        this.packageName = required(packageName, "packageName");
        this.certificateSha256 = required(certificateSha256, "certificateSha256")
                .toLowerCase(Locale.ROOT);
        if (!this.certificateSha256.matches("^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException(
                    "certificateSha256 must be a lowercase SHA-256 digest");
        }
    }

    public String packageName() {
        return packageName;
    }

    public String certificateSha256() {
        return certificateSha256;
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
