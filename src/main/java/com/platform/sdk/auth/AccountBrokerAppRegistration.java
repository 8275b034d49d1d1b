/*
 * Registration of one app allowed to use the account broker: its product, client and app ids, its
 * package name, its accepted signing-certificate digests and the scopes it may request. The
 * constructor checks the client against the product through PlatformClientId. It trims and
 * lower-cases every set entry and requires each digest to be 64 lowercase hex characters.
 * requireCaller matches a caller's package and certificate against the registration. requireScopes
 * checks requested scopes against the allowed set and returns the normalized set used in the
 * broker request.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformClientId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class AccountBrokerAppRegistration {
    /**
     * The one audience that broker responses and access sessions must carry.
     */
    public static final String ACCOUNT_RESOURCE_AUDIENCE = "account-platform";

    private final String productId;
    private final String clientId;
    private final String appId;
    private final String packageName;
    private final Set<String> certificateSha256;
    private final Set<String> allowedScopes;

    public AccountBrokerAppRegistration(
            String productId,
            String clientId,
            String appId,
            String packageName,
            Set<String> certificateSha256,
            Set<String> allowedScopes
    ) {
        this.productId = required(productId, "productId");
        this.clientId = required(clientId, "clientId");
        // Runs on the already trimmed product and client ids.
        PlatformClientId.requireAllowedForProduct(this.productId, this.clientId);
        this.appId = required(appId, "appId");
        this.packageName = required(packageName, "packageName");
        this.certificateSha256 = normalizedSet(certificateSha256, "certificateSha256");
        for (String digest : this.certificateSha256) {
            // normalizedSet lower-cases digests before this check, so uppercase hex passes, while
            // separators such as colons fail.
            if (!digest.matches("^[0-9a-f]{64}$")) {
                throw new IllegalArgumentException("certificateSha256 must contain SHA-256 digests");
            }
        }
        this.allowedScopes = normalizedSet(allowedScopes, "allowedScopes");
    }

    public String productId() {
        return productId;
    }

    public String clientId() {
        return clientId;
    }

    public String appId() {
        return appId;
    }

    public String packageName() {
        return packageName;
    }

    public Set<String> certificateSha256() {
        return certificateSha256;
    }

    public Set<String> allowedScopes() {
        return allowedScopes;
    }

    public void requireCaller(AccountBrokerCallerIdentity identity) {
        // The package comparison is exact and case-sensitive. The caller's digest is already
        // lower-cased, so it compares directly against the normalized digest set.
        if (!packageName.equals(identity.packageName())
                || !certificateSha256.contains(identity.certificateSha256())) {
            throw new AccountBrokerException("ACCOUNT_BROKER_CALLER_NOT_REGISTERED",
                    "caller package or signing certificate is not registered");
        }
    }

    /**
     * For example, {" Profile ", "email"} becomes {"profile", "email"} and passes only if both are
     * allowed. A null or empty request throws IllegalArgumentException, not
     * AccountBrokerException.
     */
    public Set<String> requireScopes(Set<String> requestedScopes) {
        Set<String> normalized = normalizedSet(requestedScopes, "requestedScopes");
        if (!allowedScopes.containsAll(normalized)) {
            throw new AccountBrokerException("ACCOUNT_BROKER_SCOPE_DENIED",
                    "requested scope is not registered");
        }
        return normalized;
    }

    public String resourceAudience() { return ACCOUNT_RESOURCE_AUDIENCE; }

    private static Set<String> normalizedSet(Set<String> values, String name) {
        // Rejecting empty sets means every registration has at least one digest and at least one
        // allowed scope.
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String value : values) {
            // Entries that match after trimming and lower-casing collapse into one; "Read" and
            // "read " give a single entry.
            result.add(required(value, name).toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(result);
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
