package com.platform.sdk.runtime.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.platform.sdk.auth.AccountAccessSession;
import com.platform.sdk.auth.AccountBrokerCallerIdentity;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountSessionFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Opens broker sessions as this app: the caller identity is the app's own package name and the
 * SHA-256 of its single signing certificate.
 */
public final class AndroidAccountSessionFactory {
    private final AccountSessionFactory factory;

    public AndroidAccountSessionFactory(AccountSessionFactory factory) {
        this.factory = factory;
    }

    public AccountAccessSession open(Context context, String installationId, Set<String> scopes) {
        AccountBrokerCallerIdentity caller = new AccountBrokerCallerIdentity(
                context.getPackageName(), certificateSha256(context));
        return factory.open(caller, installationId, scopes);
    }

    /**
     * Lowercase hex of the digest. From API 28 the signing info is read, and several signers are
     * refused, as the broker's caller resolver does.
     */
    private static String certificateSha256(Context context) {
        Signature[] signers;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo info = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signers = info == null || info.hasMultipleSigners() ? null : info.getApkContentsSigners();
            } else {
                signers = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            if (signers == null || signers.length != 1) {
                throw new AccountBrokerException("ACCOUNT_BROKER_CALLER_UNTRUSTED",
                        "this app must have exactly one signing certificate");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            return String.format("%064x", new BigInteger(1, digest));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("own signing certificate is unavailable", exception);
        }
    }
}
