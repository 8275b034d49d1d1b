package com.platform.sdk.runtime.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import com.platform.sdk.core.PlatformSecureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeystoreSecureStoreTest {

    @Test
    public void valuesAreSealedAndSurviveANewInstance() {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        PlatformSecureStore store = new AndroidKeystoreSecureStore(context, "test_store", "test_key");
        assertNull(store.read("token"));
        store.write("token", "secret-1");
        store.write("other", "kept");
        String kept = context.getSharedPreferences("test_store", Context.MODE_PRIVATE).getString("token", null);
        assertFalse(new String(Base64.decode(kept, Base64.NO_WRAP)).contains("secret-1"));

        PlatformSecureStore reopened = new AndroidKeystoreSecureStore(context, "test_store", "test_key");
        assertEquals("secret-1", reopened.read("token"));
        reopened.delete("token");
        assertNull(store.read("token"));
        assertEquals("kept", store.read("other"));
    }
}
