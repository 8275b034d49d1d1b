/*
 * Checks that a broker service component is exported, requires the
 * com.platform.permission.BIND_ACCOUNT_BROKER permission, and is signed by exactly one certificate
 * whose SHA-256 is in a caller-supplied allow-list. requireTrusted normalizes the allow-list,
 * reads the ServiceInfo and the package's signers from PackageManager, and returns the same
 * component when all checks pass. Failed checks throw ACCOUNT_BROKER_SERVICE_UNTRUSTED, a missing
 * component or package throws ACCOUNT_BROKER_SERVICE_NOT_FOUND, and a malformed allow-list throws
 * IllegalArgumentException.
 */
package com.platform.sdk.accountbroker.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.platform.sdk.auth.AccountBrokerException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class AndroidAccountBrokerServiceIdentity {

    private AndroidAccountBrokerServiceIdentity() {}

    public static ComponentName requireTrusted(
        Context context,
        ComponentName component,
        Set<String> allowedCertificateSha256
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(component, "component");
        // The allow-list is validated before any PackageManager lookup, so a bad list fails with
        // IllegalArgumentException even when the service is not installed.
        Set<String> allowed = normalizeDigests(allowedCertificateSha256);
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // Flag 0 requests no extra metadata, but exported and permission are still filled in;
            // a missing component throws NameNotFoundException.
            ServiceInfo service = packageManager.getServiceInfo(component, 0);
            // A service that is not exported, or that has no permission or a different one, fails
            // here.
            if (!service.exported
                || !"com.platform.permission.BIND_ACCOUNT_BROKER".equals(service.permission)
            ) {
                throw untrusted();
            }
            Signature[] signers;
            // Only the current signer is compared with the allow-list; rotation history is not
            // read here.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                    component.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
                );
                if (packageInfo.signingInfo == null
                    || packageInfo.signingInfo.hasMultipleSigners()
                ) {
                    throw untrusted();
                }
                signers = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                    component.getPackageName(),
                    PackageManager.GET_SIGNATURES
                );
                signers = packageInfo.signatures;
            }
            // The computed digest is lowercase hex, as are the normalized entries, so an
            // allow-list entry supplied in uppercase still matches.
            if (signers == null
                || signers.length != 1
                || !allowed.contains(sha256(signers[0].toByteArray()))
            ) {
                throw untrusted();
            }
            return component;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_SERVICE_NOT_FOUND",
                "system Account Broker service is not installed",
                exception
            );
        }
    }

    /**
     * Trims and lowercases each entry and requires exactly 64 hex characters, so colon-separated
     * fingerprints or base64 forms throw. A null or empty set or a null element also throws, and
     * entries differing only in case or spacing collapse into one.
     */
    private static Set<String> normalizeDigests(Set<String> supplied) {
        if (supplied == null || supplied.isEmpty()) {
            throw new IllegalArgumentException("allowedCertificateSha256 is required");
        }
        Set<String> output = new LinkedHashSet<>();
        for (String digest : supplied) {
            String value = Objects.requireNonNull(digest, "certificate digest")
                .trim()
                .toLowerCase(Locale.ROOT);
            if (!value.matches("^[0-9a-f]{64}$")) {
                throw new IllegalArgumentException(
                    "allowedCertificateSha256 must contain SHA-256 digests"
                );
            }
            output.add(value);
        }
        return output;
    }

    private static String sha256(byte[] value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
            StringBuilder builder = new StringBuilder(64);
            for (byte current : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Also thrown for the exported and permission checks, although the message names only the
     * certificate.
     */
    private static AccountBrokerException untrusted() {
        return new AccountBrokerException(
            "ACCOUNT_BROKER_SERVICE_UNTRUSTED",
            "system Account Broker signing certificate is not trusted"
        );
    }
}
