/*
 * Runs the account password screen in one of three modes: set the first password for a newly
 * registered phone, or reset a forgotten password over SMS. onCreate reads the mode and phone from
 * the intent, binds the views, then applyMode sets which blocks and labels show. In the reset
 * modes, the get-code button sends an OTP, keeps the returned challenge id and starts a 60-second
 * countdown. Submit then sends phone, challenge id, code and new password to resetPassword and
 * returns to LoginActivity. In register mode, submit calls setupPassword and enters the app. If
 * the screen finishes before that succeeds, stored tokens are cleared on a background thread.
 */
package com.bradalor.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountErrors;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountSdk;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.account.data.PasswordRules;
import com.platform.sdk.auth.NativePasswordResetResult;

/**
 * Unified page that handles these modes:
 *
 * <ul>
 *   <li>{@link #MODE_REGISTER} — a newly verified phone sets the first password
 *       (SDK: {@code setupPassword}).</li>
 *   <li>{@link #MODE_RESET_PWD} and {@link #MODE_RESET_LOGIN} — the user resets a
 *       forgotten password over SMS (SDK: {@code sendResetOtp} + {@code resetPassword}).</li>
 * </ul>
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent keys, read once in onCreate. A missing mode falls back to MODE_REGISTER. Any value
     * other than MODE_REGISTER or MODE_RESET_LOGIN is laid out and submitted as MODE_RESET_PWD,
     * because the toolbar choice, applyMode and handleSubmit all end in else branches.
     */
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_PHONE = "extra_phone";
    public static final int MODE_REGISTER = 0;
    /** Forgot-password: phone + code + passwords, no subtitle. */
    public static final int MODE_RESET_PWD = 1;
    /** Same as {@link #MODE_RESET_PWD} but with the subtitle shown. */
    public static final int MODE_RESET_LOGIN = 2;

    /**
     * Decides the toolbar, the visible blocks, which submit path runs and whether onDestroy clears
     * tokens.
     */
    private int mMode = MODE_REGISTER;
    
    /**
     * Holds the phone and code inputs. It is hidden in register mode, where the phone comes only
     * from EXTRA_PHONE.
     */
    private View mBlockPhone;
    private EditText mEtPhone, mEtCode, mEtPassword, mEtPasswordAgain;
    private Button mBtnSubmit;
    private TextView mTvGetCode, mTvPwdError, mTvPanelTitle, mTvChangePhone;
    private TextView mTvSubtitle;
    private ImageView mIvClearPwd, mIvClearAgain, mIvEyePwd, mIvEyeAgain;
    /**
     * Holds only the most recent countdown, which onDestroy cancels.
     */
    private CountDownTimer mTimer;

    /** Challenge id returned by sendResetOtp. */
    private String mChallengeId;

    /** Phone passed in through {@link #EXTRA_PHONE}. */
    private String mPhone;

    /**
     * Eye-toggle state per password field. False means masked, which matches the transformation
     * set in initUI.
     */
    private boolean mPwdVisible = false;
    private boolean mAgainVisible = false;
    /**
     * Set only when setupPassword succeeds, so that clearAbandonedSignupSession leaves the tokens
     * of a finished registration in place.
     */
    private boolean mSetupCompleted = false;

    private static final String STATE_CHALLENGE_ID = "challenge_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_REGISTER);
        mPhone = getIntent().getStringExtra(EXTRA_PHONE);

        // Register and reset-login show the app name in the toolbar; reset-pwd
        // gets a back button with an empty title.
        if (mMode == MODE_REGISTER || mMode == MODE_RESET_LOGIN) {
            setupToolbar(getString(R.string.app_name));
        } else {
            setupToolbarWithBack("");
        }

        initUI();
        // Prefills the phone. In the reset modes the user can still edit it before requesting a
        // code.
        mEtPhone.setText(mPhone);
        initEvent();
        // Must run after initUI, because it changes the views that initUI binds.
        applyMode();
        // Mode and phone are read again from the intent, so only the challenge id needs restoring.
        // Without it, a recreated screen would refuse to submit and ask for a new code.
        if (savedInstanceState != null) {
            mChallengeId = savedInstanceState.getString(STATE_CHALLENGE_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CHALLENGE_ID, mChallengeId);
    }

    private void initUI() {
        mBlockPhone = findViewById(R.id.block_phone);
        mEtPhone = findViewById(R.id.et_phone);
        mEtCode = findViewById(R.id.et_code);
        mEtPassword = findViewById(R.id.et_password);
        mEtPasswordAgain = findViewById(R.id.et_password_again);
        mIvClearPwd = findViewById(R.id.iv_clear_pwd);
        mIvClearAgain = findViewById(R.id.iv_clear_again);
        mIvEyePwd = findViewById(R.id.iv_eye_pwd);
        mIvEyeAgain = findViewById(R.id.iv_eye_again);
        mTvGetCode = findViewById(R.id.tv_get_code);
        mTvPwdError = findViewById(R.id.tv_pwd_error);
        mTvPanelTitle = findViewById(R.id.tv_panel_title);
        mTvChangePhone = findViewById(R.id.tv_change_phone);
        mTvSubtitle = findViewById(R.id.tv_subtitle);
        mBtnSubmit = findViewById(R.id.btn_submit);

        // Both fields start masked, and togglePassword switches between this transformation and
        // none.
        mEtPassword.setTransformationMethod(new AsteriskPasswordTransformation());
        mEtPasswordAgain.setTransformationMethod(new AsteriskPasswordTransformation());
    }

    private void initEvent() {
        mTvGetCode.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
        mIvClearPwd.setOnClickListener(this);
        mIvClearAgain.setOnClickListener(this);
        mIvEyePwd.setOnClickListener(this);
        mIvEyeAgain.setOnClickListener(this);
        // Finds the same view as mTvChangePhone. In every mode a click goes to goBackToLogin,
        // whatever label applyMode gave it.
        findViewById(R.id.tv_change_phone).setOnClickListener(this);

        // Each watcher also reruns the match check, so the mismatch line updates while either
        // field is edited.
        mEtPassword.addTextChangedListener(new ClearWatcher(mIvClearPwd));
        mEtPasswordAgain.addTextChangedListener(new ClearWatcher(mIvClearAgain));
    }

    private void applyMode() {
        if (mMode == MODE_REGISTER) {
            mTvSubtitle.setVisibility(View.VISIBLE);
            mBlockPhone.setVisibility(View.GONE);
            mTvPanelTitle.setText(R.string.tab_register);
            mBtnSubmit.setText(R.string.btn_register);
            mTvChangePhone.setText(R.string.change_phone);
        } else if (mMode == MODE_RESET_LOGIN) {
            mTvSubtitle.setVisibility(View.VISIBLE);
            mBlockPhone.setVisibility(View.VISIBLE);
            mTvPanelTitle.setText(R.string.reset_password);
            mBtnSubmit.setText(R.string.confirm_reset_password);
            mTvChangePhone.setText(R.string.back_to_login);
        } else {
            // MODE_RESET_PWD: phone + code + new passwords.
            mTvSubtitle.setVisibility(View.GONE);
            mBlockPhone.setVisibility(View.VISIBLE);
            mTvPanelTitle.setText(R.string.reset_password);
            mBtnSubmit.setText(R.string.confirm_reset_password);
            mTvChangePhone.setText(R.string.back_to_login);
        }
    }

    /**
     * Shows its clear icon only while the watched field has text, then refreshes the password
     * mismatch line.
     */
    private class ClearWatcher implements TextWatcher {
        private final ImageView mClear;

        ClearWatcher(ImageView clear) {
            mClear = clear;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            mClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            checkPasswordMatch();
        }
    }

    /**
     * Reports a mismatch only when both fields are non-empty and differ. For example, "abc" and
     * "abd" show the error and return false, while "abc" and "" hide it and return true, so
     * emptiness must be checked separately.
     */
    private boolean checkPasswordMatch() {
        String pwd = mEtPassword.getText().toString();
        String again = mEtPasswordAgain.getText().toString();
        boolean mismatch = !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(again) && !pwd.equals(again);
        mTvPwdError.setVisibility(mismatch ? View.VISIBLE : View.GONE);
        return !mismatch;
    }

    private void togglePassword(EditText et, ImageView eye, boolean visible) {
        if (visible) {
            et.setTransformationMethod(null);
            eye.setImageResource(R.drawable.ic_eye_open);
        } else {
            et.setTransformationMethod(new AsteriskPasswordTransformation());
            eye.setImageResource(R.drawable.ic_eye_close);
        }
        // Swapping the transformation method can move the cursor, so it is put back at the end of
        // the text.
        et.setSelection(et.getText().length());
    }

    private void requestResetOtp() {
        String phone = mEtPhone.getText().toString().trim();
        // A blank or whitespace-only phone never reaches the SDK.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the request so repeated taps cannot send more codes while it is pending.
        // On success the countdown keeps it disabled; only an error turns it back on here.
        mTvGetCode.setEnabled(false);
        AccountTasks.run(() -> AccountRepository.get().sendResetOtp(phone),
                new AccountTasks.Callback<String>() {
                    @Override
                    public void onSuccess(String challengeId) {
                        // Needed by submitResetPassword, which refuses to submit while this is
                        // null.
                        mChallengeId = challengeId;
                        startCountDown();
                    }

                    @Override
                    public void onError(String code, String message) {
                        mTvGetCode.setEnabled(true);
                        Toast.makeText(RegisterActivity.this, AccountErrors.tip(RegisterActivity.this,
                                AccountErrors.Scene.OTP_SEND,
                                code, message, R.string.tip_send_code_failed), Toast.LENGTH_SHORT).show();
        }});
    }

    /**
     * Checks run in a fixed order: match, then both fields filled, then PasswordRules. Only then
     * does the mode choose which SDK call runs.
     */
    private void handleSubmit() {
        if (!checkPasswordMatch()) {
            return;
        }
        String pwd = mEtPassword.getText().toString();
        // Reached when one field is empty, because checkPasswordMatch passes in that case. For
        // example, "abc" with an empty confirm field shows the password hint here.
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(mEtPasswordAgain.getText())) {
            Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PasswordRules.isValid(pwd)) {
            Toast.makeText(this, R.string.tip_password_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mMode == MODE_REGISTER) {
            submitSetupPassword(pwd);
        } else {
            submitResetPassword(pwd);
        }
    }

    /** First-time password set for the verified phone. */
    private void submitSetupPassword(String password) {
        // Disabled while the call runs so the password is not set twice. Re-enabled only on error.
        mBtnSubmit.setEnabled(false);
        AccountTasks.run(() -> {
            AccountRepository.get().setupPassword(password);
            // The task must return a value, and the Void callback receives null.
            return null;
        }, new AccountTasks.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Set before leaving so that onDestroy, whenever it runs, treats registration as
                // done and keeps the tokens.
                mSetupCompleted = true;
                SessionManager.enterAfterLogin(RegisterActivity.this);
            }

            @Override
            public void onError(String code, String message) {
                mBtnSubmit.setEnabled(true);
                Toast.makeText(RegisterActivity.this, AccountTasks.tip(RegisterActivity.this, code, message,
                        R.string.tip_submit_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Validates phone, then the presence of a challenge id, then the code, so the user is asked to
     * request a code before being asked to type one.
     */
    private void submitResetPassword(String password) {
        final String phone = mEtPhone.getText().toString().trim();
        final String code = mEtCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mChallengeId == null) {
            Toast.makeText(this, R.string.tip_get_code_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.tip_input_code, Toast.LENGTH_SHORT).show();
            return;
        }

        mBtnSubmit.setEnabled(false);
        AccountTasks.run(() -> AccountRepository.get().resetPassword(
                phone, mChallengeId, code, password),
                new AccountTasks.Callback<NativePasswordResetResult>() {

                    @Override
                    public void onSuccess(NativePasswordResetResult result) {
                        // Re-enabled before navigating away, matching the error path.
                        mBtnSubmit.setEnabled(true);
                        Toast.makeText(RegisterActivity.this, R.string.reset_password_success, Toast.LENGTH_SHORT).show();
                        goBackToLogin();
                    }

                    @Override
                    public void onError(String code, String message) {
                        mBtnSubmit.setEnabled(true);
                        Toast.makeText(RegisterActivity.this, AccountErrors.tip(RegisterActivity.this,
                                AccountErrors.Scene.OTP_VERIFY,
                                code, message, R.string.tip_submit_failed), Toast.LENGTH_SHORT).show();
                }});
    }

    /**
     * Counts down 60 seconds in 1-second ticks. The get-code button stays disabled until onFinish,
     * so a new timer cannot start while one is running.
     */
    private void startCountDown() {
        mTvGetCode.setEnabled(false);
        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left by integer division. For example, 59400 ms shows 59.
                mTvGetCode.setText(getString(R.string.resend_verify_code, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                mTvGetCode.setEnabled(true);
                mTvGetCode.setText(R.string.get_verify_code);
            }
        };
        mTimer.start();
    }

    @Override
    public void onClick(View v) {
        // Routes every click on this screen's controls. The eye branches flip the stored state
        // first, then apply it.
        int id = v.getId();
        if (id == R.id.tv_get_code) {
            requestResetOtp();
        } else if (id == R.id.iv_clear_pwd) {
            mEtPassword.setText("");
        } else if (id == R.id.iv_clear_again) {
            mEtPasswordAgain.setText("");
        } else if (id == R.id.iv_eye_pwd) {
            mPwdVisible = !mPwdVisible;
            togglePassword(mEtPassword, mIvEyePwd, mPwdVisible);
        } else if (id == R.id.iv_eye_again) {
            mAgainVisible = !mAgainVisible;
            togglePassword(mEtPasswordAgain, mIvEyeAgain, mAgainVisible);
        } else if (id == R.id.btn_submit) {
            handleSubmit();
        } else if (id == R.id.tv_change_phone) {
            // In register mode this finishes the screen before a password is set, so onDestroy
            // then clears the stored tokens.
            goBackToLogin();
        }
    }

    /** Returns to LoginActivity, clearing the activities above it. */
    private void goBackToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity. SINGLE_TOP lets that
        // instance receive the intent instead of being recreated. finish() also closes this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating views after the screen is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Runs on every destroy; the method itself filters out the cases that keep the tokens.
        clearAbandonedSignupSession();
    }

    private void clearAbandonedSignupSession() {
        // Clears only in register mode, before setup succeeded, and when the screen is actually
        // finishing. A rotation destroys it with isFinishing() false, so the tokens survive.
        if (mMode != MODE_REGISTER || mSetupCompleted || !isFinishing()) {
            return;
        }
        // Leaving registration before a password was set clears the stored tokens.
        new Thread(() -> {
            try {
                // A runtime failure while clearing is swallowed so it cannot crash the app after
                // the screen has closed.
                AccountSdk.get().tokens().clear();
            } catch (RuntimeException ignored) {
            }
        }, "clear-partial-signup").start();
    }
}
