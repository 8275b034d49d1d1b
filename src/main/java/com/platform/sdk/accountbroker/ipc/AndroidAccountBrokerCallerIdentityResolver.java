/*
 * Turns an incoming Binder request into a caller identity based on the kernel-supplied calling
 * UID; of the request it reads only the package name. resolve checks that this name is one of the
 * packages PackageManager assigns to the UID. It then loads that package's signers, requires
 * exactly one current signer and hashes the signers to lowercase hex SHA-256. The current digest
 * plus any rotation history form the lineage set passed to
 * AndroidResolvedAccountBrokerCallerIdentity. Any failed check throws
 * ACCOUNT_BROKER_CALLER_UNTRUSTED, and a package that cannot be found throws
 * ACCOUNT_BROKER_CALLER_NOT_FOUND.
 */
package com.platform.sdk.accountbroker.ipc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;

import com.platform.sdk.auth.AccountBrokerCallerIdentity;
import com.platform.sdk.auth.AccountBrokerException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public interface AndroidAccountBrokerCallerIdentityResolver {

    AndroidResolvedAccountBrokerCallerIdentity resolve(AccountBrokerRequestParcel request);

    static AndroidAccountBrokerCallerIdentityResolver packageManager(Context context) {
        return new PackageManagerResolver(context);
    }

    final class PackageManagerResolver implements AndroidAccountBrokerCallerIdentityResolver {

        private final Context context;

        public PackageManagerResolver(Context context) {
            // Keeping the application context rather than the given one avoids holding a
            // short-lived component such as a Service alive; requireNonNull fails first on null.
            this.context = Objects.requireNonNull(context, "context").getApplicationContext();
        }

        @Override
        public AndroidResolvedAccountBrokerCallerIdentity resolve(
            AccountBrokerRequestParcel request
        ) {
            Objects.requireNonNull(request, "request");
            // getCallingUid reports the sender only on the Binder thread while the transaction is
            // being handled, and returns this process's own UID elsewhere, so resolve must be
            // called from within the incoming call.
            int uid = Binder.getCallingUid();
            String packageName = resolvePackageName(uid, request.packageName);
            try {
                PackageManager packageManager = context.getPackageManager();
                Signature[] currentSigners;
                Signature[] lineageSigners;
                // SigningInfo and its rotation history exist from API 28; older releases only
                // expose the flat signatures array, so there the current signers also serve as the
                // lineage.
                if (Build.VERSION.SDK_INT >= 28) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    );
                    // A package signed by several keys at once has no single signer to record, so
                    // it is refused, as is a missing SigningInfo.
                    if (packageInfo.signingInfo == null
                        || packageInfo.signingInfo.hasMultipleSigners()
                    ) {
                        throw untrusted();
                    }
                    currentSigners = packageInfo.signingInfo.getApkContentsSigners();
                    lineageSigners = packageInfo.signingInfo.getSigningCertificateHistory();
                } else {
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNATURES
                    );
                    currentSigners = packageInfo.signatures;
                    lineageSigners = packageInfo.signatures;
                }
                // Exactly one current signer is required, which also refuses an empty array or an
                // old-style package with several signatures.
                if (currentSigners == null || currentSigners.length != 1) {
                    throw untrusted();
                }
                // digests throws on a null or empty array, so the lineage is never empty. Adding
                // the current digest guarantees the constructor's membership check passes; in the
                // LinkedHashSet a digest already present stays put, e.g. history {A, B} with
                // current B remains {A, B}.
                Set<String> lineage = digests(lineageSigners);
                String current = sha256(currentSigners[0].toByteArray());
                lineage.add(current);
                return new AndroidResolvedAccountBrokerCallerIdentity(
                    uid,
                    new AccountBrokerCallerIdentity(packageName, current),
                    lineage
                );
            } catch (PackageManager.NameNotFoundException exception) {
                // Reached when the package passed the UID check but getPackageInfo cannot find it,
                // for example if it is removed between the two lookups.
                throw new AccountBrokerException(
                    "ACCOUNT_BROKER_CALLER_NOT_FOUND",
                    "calling package is not installed for the Binder UID",
                    exception
                );
            }
        }

        /**
         * Returns the trimmed name only if it equals one of the packages owned by the UID; with a
         * shared UID any of them may be named. A null, blank or unlisted name, and a UID that owns
         * no packages, all throw.
         */
        private String resolvePackageName(int uid, String supplied) {
            String packageName = supplied == null ? "" : supplied.trim();
            if (packageName.isEmpty()) throw untrusted();
            String[] owned = context.getPackageManager().getPackagesForUid(uid);
            if (owned == null || owned.length == 0) throw untrusted();
            for (String candidate : owned) {
                if (packageName.equals(candidate)) return packageName;
            }
            throw untrusted();
        }

        private static Set<String> digests(Signature[] signers) {
            if (signers == null || signers.length == 0) throw untrusted();
            Set<String> output = new LinkedHashSet<>();
            for (Signature signer : signers) output.add(sha256(signer.toByteArray()));
            return output;
        }

        private static String sha256(byte[] value) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
                StringBuilder builder = new StringBuilder(64);
                for (byte current : digest) {
                    // & 0xff gives the byte's unsigned value, e.g. -1 becomes 255 and prints as
                    // ff, so each byte yields two characters and the whole digest 64.
                    builder.append(String.format(Locale.ROOT, "%02x", current & 0xff));
                }
                return builder.toString();
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        private static AccountBrokerException untrusted() {
            return new AccountBrokerException(
                "ACCOUNT_BROKER_CALLER_UNTRUSTED",
                "Binder caller UID, package, or signing lineage is not trusted"
            );
        }
    }
}
