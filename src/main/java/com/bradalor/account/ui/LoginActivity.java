package com.bradalor.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountErrors;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountTasks;
import com.platform.sdk.auth.NativeAccountAuthResult;

/**
 * Login screen: an SMS tab ({@link QuickLoginFragment}) and a password tab
 * ({@link PasswordLoginFragment}) under one login button. A phone that still needs a password
 * goes on to {@link RegisterActivity}; every other login goes through
 * {@link SessionManager#enterAfterLogin}.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final int TAB_QUICK = 0;
    private static final int TAB_PASSWORD = 1;

    private ViewPager mViewPager;
    private TabHostPagerAdapter mAdapter;
    private Button mBtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar(getString(R.string.app_name));

        mViewPager = findViewById(R.id.view_pager);
        mAdapter = new TabHostPagerAdapter(getSupportFragmentManager(),
                findViewById(android.R.id.tabhost), mViewPager);
        // Tab order is page order: TAB_QUICK, then TAB_PASSWORD.
        mAdapter.addTab(getString(R.string.tab_quick_login), new QuickLoginFragment());
        mAdapter.addTab(getString(R.string.tab_password_login), new PasswordLoginFragment());

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            // The attached fragment is the one on screen, which may be a restored instance.
            if (mViewPager.getCurrentItem() == TAB_PASSWORD) {
                loginWithPassword((PasswordLoginFragment) mAdapter.getAttachedFragment(TAB_PASSWORD));
            } else {
                loginWithOtp((QuickLoginFragment) mAdapter.getAttachedFragment(TAB_QUICK));
            }
        } else if (id == R.id.tv_forgot_password) {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra(RegisterActivity.EXTRA_MODE, RegisterActivity.MODE_RESET_LOGIN);
            startActivity(intent);
        }
    }

    /** Checks run phone, then challenge id, then code; each failure shows its tip and sends nothing. */
    private void loginWithOtp(QuickLoginFragment page) {
        final String phone = page.getPhone();
        final String challengeId = page.getChallengeId();
        final String code = page.getCode();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (challengeId == null) {
            Toast.makeText(this, R.string.tip_get_code_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.tip_input_code, Toast.LENGTH_SHORT).show();
            return;
        }
        submit(() -> AccountRepository.get().verifyLoginOtp(phone, challengeId, code),
                phone, AccountErrors.Scene.OTP_VERIFY);
    }

    private void loginWithPassword(PasswordLoginFragment page) {
        final String phone = page.getPhone();
        final String password = page.getPassword();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
            return;
        }
        submit(() -> AccountRepository.get().loginWithPassword(phone, password),
                phone, AccountErrors.Scene.PASSWORD_LOGIN);
    }

    /** Disabled while the request runs; enabled again only on error, since success leaves. */
    private void submit(AccountTasks.Work<NativeAccountAuthResult> work, final String phone,
                        final AccountErrors.Scene scene) {
        mBtnLogin.setEnabled(false);
        AccountTasks.run(work, new AccountTasks.Callback<NativeAccountAuthResult>() {
            @Override
            public void onSuccess(NativeAccountAuthResult result) {
                // requiresPasswordSetup is a Boolean that may be null; only TRUE sends the phone
                // on to set its first password. This screen stays below, so leaving registration
                // returns here.
                if (Boolean.TRUE.equals(result.requiresPasswordSetup())) {
                    mBtnLogin.setEnabled(true);
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    intent.putExtra(RegisterActivity.EXTRA_MODE, RegisterActivity.MODE_REGISTER);
                    intent.putExtra(RegisterActivity.EXTRA_PHONE, phone);
                    startActivity(intent);
                } else {
                    SessionManager.enterAfterLogin(LoginActivity.this);
                }
            }

            @Override
            public void onError(String code, String message) {
                mBtnLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, AccountErrors.tip(LoginActivity.this, scene,
                        code, message, R.string.tip_login_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
