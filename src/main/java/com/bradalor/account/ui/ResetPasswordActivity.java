/*
 * Resets the account password with an SMS code on a single standalone screen. The get-code button
 * sends an OTP for the typed phone, stores the returned challenge id and starts a 60-second
 * countdown. Submit validates phone, challenge id, code and both password fields in order, then
 * calls resetPassword and closes the screen on success. The challenge id survives recreation
 * through saved instance state, and the countdown is cancelled on destroy.
 */
package com.bradalor.account.ui;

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
import com.bradalor.account.data.AccountTasks;
import com.bradalor.account.data.PasswordRules;
import com.platform.sdk.auth.NativePasswordResetResult;

/**
 * Reset the account password with an SMS OTP.
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEtPhone, mEtCode, mEtPassword, mEtPasswordAgain;
    private Button mBtnSubmit;
    private TextView mTvGetCode, mTvPwdError;
    private ImageView mIvClearPhone, mIvClearPwd, mIvClearAgain, mIvEyePwd, mIvEyeAgain;
    private CountDownTimer mTimer;
    /**
     * Null until an OTP send succeeds. onSubmit refuses to submit while it is null.
     */
    private String mChallengeId;

    /**
     * Eye-toggle state per password field. False means masked, as set in initUI.
     */
    private boolean mPwdVisible = false;
    private boolean mAgainVisible = false;

    private static final String STATE_CHALLENGE_ID = "challenge_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setupToolbarWithBack(getString(R.string.reset_password));
        initUI();
        initEvent();
        // Restores the challenge id so a recreated screen can still submit with the code already
        // sent.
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
        mEtPhone = findViewById(R.id.et_phone);
        mEtCode = findViewById(R.id.et_code);
        mEtPassword = findViewById(R.id.et_password);
        mEtPasswordAgain = findViewById(R.id.et_password_again);
        mIvClearPhone = findViewById(R.id.iv_clear_phone);
        mIvClearPwd = findViewById(R.id.iv_clear_pwd);
        mIvClearAgain = findViewById(R.id.iv_clear_again);
        mIvEyePwd = findViewById(R.id.iv_eye_pwd);
        mIvEyeAgain = findViewById(R.id.iv_eye_again);
        mTvGetCode = findViewById(R.id.tv_get_code);
        mTvPwdError = findViewById(R.id.tv_pwd_error);
        mBtnSubmit = findViewById(R.id.btn_submit);

        // Both password fields start masked, and togglePassword switches between this
        // transformation and none.
        mEtPassword.setTransformationMethod(new AsteriskPasswordTransformation());
        mEtPasswordAgain.setTransformationMethod(new AsteriskPasswordTransformation());
    }

    private void initEvent() {
        mTvGetCode.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
        mIvClearPhone.setOnClickListener(this);
        mIvClearPwd.setOnClickListener(this);
        mIvClearAgain.setOnClickListener(this);
        mIvEyePwd.setOnClickListener(this);
        mIvEyeAgain.setOnClickListener(this);

        // The phone watcher also reruns the password check, which ignores the phone, so for this
        // field only the clear icon changes.
        mEtPhone.addTextChangedListener(new ClearWatcher(mIvClearPhone));
        mEtPassword.addTextChangedListener(new ClearWatcher(mIvClearPwd));
        mEtPasswordAgain.addTextChangedListener(new ClearWatcher(mIvClearAgain));
    }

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
            // Shows the clear icon only while the field has text.
            mClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            checkPasswordMatch();
        }
    }

    /**
     * Reports a mismatch only when both fields are non-empty and differ. For example, "abc" and ""
     * return true, so onSubmit checks emptiness after this.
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

    private void requestOtp() {
        final String phone = mEtPhone.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the request so repeated taps cannot send more codes. It stays off
        // through the countdown on success and is re-enabled only on error.
        mTvGetCode.setEnabled(false);
        AccountTasks.run(() -> AccountRepository.get().sendResetOtp(phone),
                new AccountTasks.Callback<String>() {
            @Override
            public void onSuccess(String result) {
                mChallengeId = result;
                startCountDown();
            }

            @Override
            public void onError(String code, String message) {
                mTvGetCode.setEnabled(true);
                Toast.makeText(ResetPasswordActivity.this, AccountErrors.tip(ResetPasswordActivity.this,
                        AccountErrors.Scene.OTP_SEND,
                        code, message, R.string.tip_send_code_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startCountDown() {
        mTvGetCode.setEnabled(false);
        // Counts down 60 seconds in 1-second ticks. The button stays disabled until onFinish, so
        // no second timer can start meanwhile.
        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left by integer division. For example, 30999 ms shows 30.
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
        int id = v.getId();
        if (id == R.id.tv_get_code) {
            requestOtp();
        } else if (id == R.id.iv_clear_phone) {
            mEtPhone.setText("");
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
            onSubmit();
        }
    }

    /**
     * Checks run in order: phone, challenge id, code, password match, both passwords filled, then
     * PasswordRules. The first failure shows its own toast and stops.
     */
    private void onSubmit() {
        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        String pwd = mEtPassword.getText().toString();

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
        if (!checkPasswordMatch()) {
            return;
        }
        // Catches the case where one password field is empty, which checkPasswordMatch lets
        // through.
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(mEtPasswordAgain.getText())) {
            Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PasswordRules.isValid(pwd)) {
            Toast.makeText(this, R.string.tip_password_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the reset runs so it is not submitted twice. Both callbacks turn it back
        // on.
        mBtnSubmit.setEnabled(false);
        AccountTasks.run(() -> AccountRepository.get().resetPassword(
                phone, mChallengeId, code, pwd),
                new AccountTasks.Callback<NativePasswordResetResult>() {

                    @Override
                    public void onSuccess(NativePasswordResetResult result) {
                        mBtnSubmit.setEnabled(true);
                        Toast.makeText(ResetPasswordActivity.this, R.string.reset_password_success, Toast.LENGTH_SHORT).show();
                        // Closes this screen, returning to whatever screen started it.
                        finish();
                    }

                    @Override
                    public void onError(String code, String message) {
                        mBtnSubmit.setEnabled(true);
                        Toast.makeText(ResetPasswordActivity.this, AccountErrors.tip(ResetPasswordActivity.this,
                                AccountErrors.Scene.OTP_VERIFY,
                                code, message, R.string.tip_submit_failed), Toast.LENGTH_SHORT).show();
                }});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating views after the screen is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
