/*
 * Drives the account screens end to end through the helpers inherited from AppTest. Each test
 * first sets the sign-in state, then opens an activity, fills its fields and clicks its buttons.
 * It then checks the Intent the click started, the toast it raised, or the login state held by
 * AccountSdk. Verification codes are not guessed: after a request, the test reads the code back
 * from the test backend with lastCode for the same phone. Each test uses a distinct phone number.
 * The page helper waits for a fragment's view before any field on it is typed.
 */
package com.bradalor.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.bradalor.account.MainActivity;
import com.bradalor.account.R;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountSdk;

import org.junit.Test;

/** The launch router, SMS and password login, register, forgotten password. */
public class LoginFlowTest extends AppTest {

    @Test
    public void launchRouterOpensLoginSignedOutAndHomeSignedIn() {
        // Signed out, the launch router must pick LoginActivity; the very same MainActivity launch
        // after signIn must pick HomeActivity instead.
        signOut();
        open(MainActivity.class, null);
        started(LoginActivity.class);
        signIn("13900000001");
        open(MainActivity.class, null);
        started(HomeActivity.class);
    }

    @Test
    public void smsLoginOfANewNumberRegistersThenGuidesToTheProfile() {
        signOut();
        String phone = "13900000002";
        LoginActivity login = open(LoginActivity.class, null);
        page(login, QuickLoginFragment.class);
        type(login, R.id.et_phone, phone);
        // Clicking login before any code was requested must raise the get-code-first tip; the
        // click runs inside toastAfter so the toast it shows can be compared.
        assertEquals(login.getString(R.string.tip_get_code_first),
                toastAfter(() -> login.findViewById(R.id.btn_login).performClick()));
        // requestCode is pointed at the get-code label, and the code the backend issued for this
        // phone is typed back.
        requestCode(login, R.id.tv_get_code);
        type(login, R.id.et_code, backend.lastCode(phone));
        login.findViewById(R.id.btn_login).performClick();

        // A number with no account is routed to RegisterActivity in register mode, with the phone
        // carried along as an extra, rather than to HomeActivity.
        Intent register = started(RegisterActivity.class);
        assertEquals(RegisterActivity.MODE_REGISTER, register.getIntExtra(RegisterActivity.EXTRA_MODE, -1));
        assertEquals(phone, register.getStringExtra(RegisterActivity.EXTRA_PHONE));
        RegisterActivity screen = open(RegisterActivity.class, register);
        type(screen, R.id.et_password, "secret123");
        type(screen, R.id.et_password_again, "secret123");
        screen.findViewById(R.id.btn_submit).performClick();
        // Once both password fields match and are submitted, the profile screen follows in guide
        // mode and the session is already logged in.
        Intent guide = started(PersonalInfoActivity.class);
        assertEquals(PersonalInfoActivity.MODE_GUIDE, guide.getIntExtra(PersonalInfoActivity.EXTRA_MODE, -1));
        assertTrue(AccountSdk.get().tokens().isLoggedIn());
    }

    @Test
    public void passwordLoginShowsTheWrongPasswordTipThenEntersHome() {
        // The account is created, given a password and a nickname while signed in, then signed
        // out. The later password login is therefore expected to land on HomeActivity, not on a
        // profile guide.
        String phone = signIn("13900000003");
        AccountRepository.get().setupPassword("secret123");
        AccountRepository.get().updateNickname("Tester");
        signOut();

        LoginActivity login = open(LoginActivity.class, null);
        ((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 was selected on the line above, so the wait is for the password page to have its
        // view.
        Fragment page = page(login, PasswordLoginFragment.class);
        type(page, R.id.et_phone, phone);
        type(page, R.id.et_password, "wrong1234");
        // The field's own transformation method is applied to the typed text; a '*' as the first
        // shown character shows the password is masked.
        TextView password = page.getView().findViewById(R.id.et_password);
        CharSequence shown = password.getTransformationMethod().getTransformation(password.getText(), password);
        assertEquals('*', shown.subSequence(0, 3).charAt(0));
        // A wrong password must raise the invalid tip and leave the session logged out; the same
        // page then accepts the right password and opens home.
        assertEquals(login.getString(R.string.tip_password_login_invalid),
                toastAfter(() -> login.findViewById(R.id.btn_login).performClick()));
        assertFalse(AccountSdk.get().tokens().isLoggedIn());

        type(page, R.id.et_password, "secret123");
        login.findViewById(R.id.btn_login).performClick();
        started(HomeActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetThenLogsIn() {
        String phone = signIn("13900000004");
        AccountRepository.get().setupPassword("secret123");
        signOut();

        LoginActivity login = open(LoginActivity.class, null);
        // The forgot link opens RegisterActivity in reset mode; unlike registration, no phone is
        // passed, so it is typed on that screen.
        login.findViewById(R.id.tv_forgot_password).performClick();
        Intent reset = started(RegisterActivity.class);
        assertEquals(RegisterActivity.MODE_RESET_LOGIN, reset.getIntExtra(RegisterActivity.EXTRA_MODE, -1));
        RegisterActivity screen = open(RegisterActivity.class, reset);
        type(screen, R.id.et_phone, phone);
        requestCode(screen, R.id.tv_get_code);
        type(screen, R.id.et_code, backend.lastCode(phone));
        type(screen, R.id.et_password, "newpass456");
        type(screen, R.id.et_password_again, "newpass456");
        // A matching new password raises the success toast and returns to LoginActivity. The flags
        // are compared for equality, so any extra flag beyond CLEAR_TOP and SINGLE_TOP fails the
        // test.
        assertEquals(screen.getString(R.string.reset_password_success),
                toastAfter(() -> screen.findViewById(R.id.btn_submit).performClick()));
        Intent back = started(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        // The new password is proven directly through the repository after signing out,
        // independent of any screen.
        signOut();
        AccountRepository.get().loginWithPassword(phone, "newpass456");
        assertTrue(AccountSdk.get().tokens().isLoggedIn());
    }

    @Test
    public void offScreenPagesAreNotHandedOutAndACodeAnsweredAfterTheViewWentStartsNoCountdown() {
        signOut();
        LoginActivity login = open(LoginActivity.class, null);
        QuickLoginFragment quick = page(login, QuickLoginFragment.class);
        ViewPager pager = login.findViewById(R.id.view_pager);
        TabHostPagerAdapter tabs = (TabHostPagerAdapter) pager.getAdapter();
        // A third page is added so that page 0 can be moved away from; with page 2 current,
        // getAttachedFragment(0) must give null.
        tabs.addTab("Third", new Fragment());
        pager.setCurrentItem(2, false);
        assertNull(tabs.getAttachedFragment(0));
        pager.setCurrentItem(0, false);
        // Coming back to page 0 must hand out the same QuickLoginFragment instance, not a new one.
        assertEquals(quick, tabs.getAttachedFragment(0));

        type(quick, R.id.et_phone, "13900000005");
        TextView label = quick.getView().findViewById(R.id.tv_get_code);
        String idle = label.getText().toString();
        // The code request starts, then the fragment is capped at CREATED, which takes its view
        // down before the answer arrives. await waits for the challenge id to be stored. The label
        // must still read its idle text, so no countdown was started.
        label.performClick();
        login.getSupportFragmentManager().beginTransaction()
                .setMaxLifecycle(quick, Lifecycle.State.CREATED).commitNow();
        await(quick::getChallengeId);
        assertEquals(idle, label.getText().toString());
    }

    @Test
    public void aRefreshThatMeetsAServerOutageKeepsTheSession() {
        signIn("13900000006");
        // The finally restores the backend even when the assert fails. The second refresh then
        // checks that the failed one kept the tokens usable.
        backend.down(true);
        try {
            assertFalse(AccountSdk.get().refreshSession());
        } finally {
            backend.down(false);
        }
        assertTrue(AccountSdk.get().tokens().isLoggedIn());
        assertTrue(AccountSdk.get().refreshSession());
    }

    /**
     * await is handed a supplier that returns null until the activity's fragment manager holds an
     * instance of type with a view. A fragment without a view is passed over, since type reads
     * fields through getView().
     */
    private static <T extends Fragment> T page(FragmentActivity screen, Class<T> type) {
        return await(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            }
            return null;
        });
    }

    /**
     * Fragment counterpart of the activity-based type helper. A null getView() or an absent id
     * ends in a NullPointerException.
     */
    private static void type(Fragment page, int id, String text) {
        ((android.widget.TextView) page.getView().findViewById(id)).setText(text);
    }
}
