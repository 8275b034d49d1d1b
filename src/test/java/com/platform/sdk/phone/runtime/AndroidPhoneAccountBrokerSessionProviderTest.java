package com.platform.sdk.phone.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.bradalor.account.broker.AccountBrokerService;
import com.bradalor.account.ui.AppTest;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's provider binding the app's own broker service. */
public class AndroidPhoneAccountBrokerSessionProviderTest extends AppTest {
    // SHA-256 of the bytes 01 02 03.
    private static final String TEST_CERT =
            "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";

    @Test
    public void pinnedReleaseCertificateRefusesTheUnsignedService() {
        AndroidPhoneAccountBrokerSessionProvider provider = new AndroidPhoneAccountBrokerSessionProvider(
                RuntimeEnvironment.getApplication(), PhoneAndroidAppIdentity.MEETING_APP_ID, "install-1");
        assertEquals("ACCOUNT_BROKER_SERVICE_UNTRUSTED",
                assertThrows(AccountBrokerException.class, provider::acquire).code());
    }

    @Test
    public void trustedServiceIsBoundAndRefusesTheUnregisteredAccountApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo own = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        own.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(own.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                AndroidPhoneAccountBrokerSessionProvider.BROKER_COMPONENT,
                Robolectric.buildService(AccountBrokerService.class).create().get()
                        .onBind(new Intent("com.platform.account.BIND_ACCOUNT_BROKER")));
        signIn("13900000031");
        AndroidPhoneAccountBrokerSessionProvider provider = new AndroidPhoneAccountBrokerSessionProvider(
                context, PhoneAndroidAppIdentity.MEETING_APP_ID, "install-1",
                Collections.singleton(TEST_CERT), PhoneAndroidAppIdentity.minimumBrokerScopes(), 10_000L);

        // acquire() waits for the connection that the main looper delivers.
        CompletableFuture<Object> call = CompletableFuture.supplyAsync(provider::acquire);
        await(call::isDone);
        ExecutionException refused = assertThrows(ExecutionException.class, call::get);
        assertEquals("ACCOUNT_BROKER_CALLER_NOT_REGISTERED",
                ((AccountBrokerException) refused.getCause()).code());
    }
}
