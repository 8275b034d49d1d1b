package com.bradalor.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountSdk;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import stubs.AndroidKeyStoreStandIn;
import stubs.SignInBackendStandIn;

/**
 * The app's screens against the sign-in stand-in. Its own Robolectric sandbox (the instrumented
 * "stubs" package sets it apart), so the stand-in's URLs are set before the app is first built.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs")
public abstract class AppTest {
    protected static SignInBackendStandIn backend;

    @BeforeClass
    public static void startBackend() {
        AndroidKeyStoreStandIn.install();
        backend = SignInBackendStandIn.start();
    }

    /** Robolectric's default network lacks the internet capability that NetworkUtils asks for. */
    @Before
    public void connect() {
        ConnectivityManager cm = AccountSdk.get().appContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until {@code done} gives a value, while background calls answer. */
    protected static <T> T await(Supplier<T> done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = done.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Clicks a "get code" label and waits for its countdown, which starts once the code is sent. */
    protected static void requestCode(Activity screen, int labelId) {
        TextView label = screen.findViewById(labelId);
        String idle = label.getText().toString();
        label.performClick();
        await(() -> !idle.contentEquals(label.getText()));
    }

    /** The next activity the app starts, checked to be {@code target}. */
    protected static Intent started(Class<?> target) {
        Intent next = await(() -> shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity());
        assertNotNull(next.getComponent());
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen that {@link #started} reports. */
    protected static <T extends Activity> T follow(Class<T> target) {
        return Robolectric.buildActivity(target, started(target)).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the toast that {@code action} leads to. */
    protected static String toastAfter(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Signs the phone's account in by SMS (making it if new); returns the phone number. */
    protected static String signIn(String phone) {
        AccountRepository repo = AccountRepository.get();
        repo.verifyLoginOtp(phone, repo.sendLoginOtp(phone), backend.lastCode(phone));
        return phone;
    }

    protected static void signOut() {
        AccountSdk.get().tokens().clear();
    }
}
