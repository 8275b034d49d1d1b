/*
 * Immutable value handed to the server-side delegate: the Binder UID, the current package and
 * signer digest, and the set of signer digests across rotation. The constructor requires a
 * non-negative UID, a non-empty lineage, and that the current digest is a member of the lineage.
 * The resolver meets that last rule by adding the current digest before constructing.
 */
package com.platform.sdk.accountbroker.ipc;

import com.platform.sdk.auth.AccountBrokerCallerIdentity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class AndroidResolvedAccountBrokerCallerIdentity {

    private final int uid;
    private final AccountBrokerCallerIdentity current;
    private final Set<String> signingCertificateLineageSha256;

    public AndroidResolvedAccountBrokerCallerIdentity(
        int uid,
        AccountBrokerCallerIdentity current,
        Set<String> signingCertificateLineageSha256
    ) {
        if (uid < 0) throw new IllegalArgumentException("uid is invalid");
        this.uid = uid;
        this.current = Objects.requireNonNull(current, "current");
        if (signingCertificateLineageSha256 == null || signingCertificateLineageSha256.isEmpty()) {
            throw new IllegalArgumentException("signingCertificateLineageSha256 is required");
        }
        // The set is copied into a new LinkedHashSet before wrapping, so later changes to the
        // caller's set do not show through and its iteration order is kept. The membership check
        // runs on this copy.
        this.signingCertificateLineageSha256 = Collections.unmodifiableSet(
            new LinkedHashSet<>(signingCertificateLineageSha256)
        );
        if (!this.signingCertificateLineageSha256.contains(current.certificateSha256())) {
            throw new IllegalArgumentException(
                "current signer must be included in signing lineage"
            );
        }
    }

    public int uid() {
        return uid;
    }

    public AccountBrokerCallerIdentity current() {
        return current;
    }

    public String packageName() {
        return current.packageName();
    }

    public String currentCertificateSha256() {
        return current.certificateSha256();
    }

    public Set<String> signingCertificateLineageSha256() {
        return signingCertificateLineageSha256;
    }
}
