package com.bradalor.account.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.bradalor.account.ui.AppTest;
import com.bradalor.account.ui.HomeActivity;
import com.bradalor.account.ui.LoginActivity;
import com.platform.sdk.accountbroker.ipc.AccountBrokerRequestParcel;
import com.platform.sdk.accountbroker.ipc.ISystemAccountBroker;
import com.platform.sdk.auth.AccountBrokerException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The bound broker service and the LOGIN and OPEN broker activities. */
public class BrokerTest extends AppTest {

    @Test
    public void serviceReportsItsVersionAndSessionAndRefusesAnUnregisteredCaller() throws Exception {
        ISystemAccountBroker broker = ISystemAccountBroker.Stub.asInterface(
                Robolectric.buildService(AccountBrokerService.class).create().get()
                        .onBind(new Intent("com.platform.account.BIND_ACCOUNT_BROKER")));
        assertEquals(1, broker.getProtocolVersion());
        signOut();
        assertFalse(broker.isAvailable());
        assertEquals(2, broker.getSessionStatus(null));
        signIn("13900000021");
        assertTrue(broker.isAvailable());
        assertEquals(1, broker.getSessionStatus(null));

        // A signed app that no registration names, calling over Binder with its own uid.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 10099;
        other.signingInfo = new SigningInfo();
        shadowOf(other.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(other);
        shadowOf(pm).setPackagesForUid(10099, other.packageName);
        ShadowBinder.setCallingUid(10099);
        AccountBrokerRequestParcel request = new AccountBrokerRequestParcel();
        request.packageName = other.packageName;
        request.installationId = "installation-1";
        request.scopes = new String[] {"openid"};
        request.nonce = "nonce-0123456789abcdef";
        AccountBrokerException refused =
                assertThrows(AccountBrokerException.class, () -> broker.exchange(request));
        assertEquals("ACCOUNT_BROKER_CALLER_NOT_REGISTERED", refused.code());
    }

    @Test
    public void loginAndOpenActivitiesRouteBySession() {
        signOut();
        Robolectric.buildActivity(BrokerLoginActivity.class).setup();
        started(LoginActivity.class);
        Robolectric.buildActivity(BrokerOpenActivity.class).setup();
        started(LoginActivity.class);

        signIn("13900000022");
        assertTrue(Robolectric.buildActivity(BrokerLoginActivity.class).setup().get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Robolectric.buildActivity(BrokerOpenActivity.class).setup();
        started(HomeActivity.class);
    }
}
