/*
 * Validates and normalizes the inputs of a Broker token exchange into an immutable value. The app
 * id first passes the shared Broker app-id check; then every string is trimmed and length-capped,
 * and the scopes become an insertion-ordered, read-only set of trimmed entries. Any failed rule
 * throws IllegalArgumentException, so a constructed instance holds only trimmed, non-empty fields
 * within their limits.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Phone Account token exchange request from one Phone installation. */
public final class PhoneAccountBrokerTokenExchangeRequest {
    private final String appId;
    private final String installationId;
    private final String nonce;
    private final Set<String> scopes;

    public PhoneAccountBrokerTokenExchangeRequest(String appId, String installationId,
            String nonce, Set<String> scopes) {
        // Runs before the local checks, so an app id rejected by the shared Broker rule fails
        // there, before any trimming or length check below.
        PhoneAndroidAppIdentity.requireBrokerAppId(appId);
        this.appId = required(appId, "appId", 160);
        this.installationId = required(installationId, "installationId",
                160);
        this.nonce = required(nonce, "nonce", 256);
        // The minimum is checked on the trimmed value: 20 characters that include 5 surrounding
        // spaces trim to 15 and are rejected.
        if (this.nonce.length() < 16) {
            throw new IllegalArgumentException("nonce must be at least 16 characters");
        }
        this.scopes = normalizedScopes(scopes);
    }

    public String appId() { return appId; }
    public String installationId() { return installationId; }
    public String nonce() { return nonce; }
    public Set<String> scopes() { return scopes; }

    private static Set<String> normalizedScopes(Set<String> values) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("scopes is required");
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String value : values) normalized.add(required(value, "scope",
                160));
        // Duplicates are found by comparing sizes after trimming: {"read", " read"} holds two
        // distinct entries but trims to one, so 1 != 2 and the request is rejected.
        if (normalized.size() != values.size()) {
            throw new IllegalArgumentException("scopes must be unique");
        }
        // Counted after de-duplication and trimming, so 33 distinct scopes fail here.
        if (normalized.size() > 32) {
            throw new IllegalArgumentException("scopes must not exceed 32 entries");
        }
        return Collections.unmodifiableSet(normalized);
    }

    private static String required(String value, String name, int maximumLength) {
        // Length is measured on the trimmed value, so surrounding spaces do not count against the
        // maximum.
        if (value == null || value.trim().isEmpty() || value.trim().length() > maximumLength) {
            throw new IllegalArgumentException(name + " is required and must not exceed "
                    + maximumLength + " characters");
        }
        return value.trim();
    }
}
