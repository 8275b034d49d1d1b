package com.platform.sdk.runtime.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.platform.sdk.auth.AccountBrokerAppRegistration;
import com.platform.sdk.auth.AccountBrokerClient;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountBrokerPolicy;
import com.platform.sdk.auth.AccountBrokerRequest;
import com.platform.sdk.auth.AccountBrokerResponse;
import com.platform.sdk.auth.AccountBrokerTransport;
import com.platform.sdk.auth.AccountSessionFactory;
import com.platform.sdk.auth.AccountSessionReference;
import com.platform.sdk.auth.InMemoryAccountBrokerReplayStore;
import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The caller identity that the session factory builds for this app. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAccountSessionFactoryTest {
    // SHA-256 of the bytes 01 02 03.
    private static final String DIGEST = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";

    @Test
    public void callerIsOwnPackageAndSingleSigner() {
        Context context = signedBy(new Signature(new byte[] {1, 2, 3}));
        // The registration admits the identity, so the factory goes on to the unavailable broker.
        AccountBrokerException error = assertThrows(AccountBrokerException.class, () -> open(context));
        assertEquals("ACCOUNT_LOGIN_REQUIRED", error.code());

        signedBy(new Signature(new byte[] {1, 2, 3}), new Signature(new byte[] {4}));
        assertEquals("ACCOUNT_BROKER_CALLER_UNTRUSTED",
                assertThrows(AccountBrokerException.class, () -> open(context)).code());
    }

    private static void open(Context context) {
        Set<String> scopes = PhoneAndroidAppIdentity.minimumBrokerScopes();
        AccountBrokerPolicy policy = new AccountBrokerPolicy(Collections.singletonList(
                new AccountBrokerAppRegistration("phone", "phone-android", "phone-account-android",
                        context.getPackageName(), Collections.singleton(DIGEST), scopes)));
        AccountBrokerTransport unavailable = new AccountBrokerTransport() {
            @Override public AccountBrokerResponse exchange(AccountBrokerRequest request) { return null; }
            @Override public boolean isAvailable() { return false; }
            @Override public void requireActive(AccountSessionReference session) {}
        };
        AccountBrokerClient broker = new AccountBrokerClient(policy, unavailable,
                new InMemoryAccountBrokerReplayStore(), () -> "nonce-0123456789abcdef", () -> 0L);
        new AndroidAccountSessionFactory(new AccountSessionFactory(policy, broker))
                .open(context, "installation-1", scopes);
    }

    private static Context signedBy(Signature... signers) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signers);
        return context;
    }
}
