/*
 * Keeps the challenge id returned by each successful code request in a field, and submit reads
 * both ids along with the three inputs. Either code may be requested first, and submit refuses
 * until both ids exist. Each of the three controls is disabled while its request runs and enabled
 * again only on error. After a successful send, a 60-second countdown keeps the control disabled
 * and shows the seconds left. onDestroy cancels both timers.
 */
package com.bradalor.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountErrors;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.account.data.PhoneNumbers;

/**
 * Moves the account to a new phone number in three calls: a step-up code to the current phone
 * ({@code issueRebindStepUp}), a code to the new phone ({@code sendRebindOtp}), then
 * {@code rebindPhone} with both. The rebind ends the session, so login opens in a new task.
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Inputs for the code sent to the current phone, the new number, and the code sent to that
     * number.
     */
    private EditText mEtOldCode, mEtPhone, mEtCode;
    private TextView mTvGetOldCode, mTvGetCode;
    private Button mBtnSubmit;
    /**
     * Kept only so onDestroy can cancel them; a later send replaces the reference.
     */
    private CountDownTimer mOldTimer, mTimer;

    /** Challenge id of the code sent to the current phone. */
    private String mStepUpChallengeId;
    /** Challenge id of the code sent to the new phone. */
    private String mNewPhoneChallengeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        // Must follow setContentView, because the base toolbar setup wraps the content view that
        // is already set.
        setupToolbarWithBack(getString(R.string.title_change_phone));

        mEtOldCode = findViewById(R.id.et_old_code);
        mEtPhone = findViewById(R.id.et_phone);
        mEtCode = findViewById(R.id.et_code);
        mTvGetOldCode = findViewById(R.id.tv_get_old_code);
        mTvGetCode = findViewById(R.id.tv_get_code);
        mBtnSubmit = findViewById(R.id.btn_submit);
        mTvGetOldCode.setOnClickListener(this);
        mTvGetCode.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three controls and dispatches on the view id; other ids are
        // ignored.
        int id = v.getId();
        if (id == R.id.tv_get_old_code) {
            requestStepUpCode();
        } else if (id == R.id.tv_get_code) {
            requestNewPhoneCode();
        } else if (id == R.id.btn_submit) {
            onSubmit();
        }
    }

    private void requestStepUpCode() {
        // Disabled before the request starts, so a second tap cannot send a second code while the
        // first is in flight.
        mTvGetOldCode.setEnabled(false);
        AccountTasks.run(() -> AccountRepository.get().issueRebindStepUp(),
                new AccountTasks.Callback<String>() {
                    @Override
                    public void onSuccess(String challengeId) {
                        // Overwrites any earlier id, so submit always pairs the typed code with
                        // the latest challenge.
                        mStepUpChallengeId = challengeId;
                        mOldTimer = startCountDown(mTvGetOldCode, R.string.get_current_phone_code);
                    }

                    @Override
                    public void onError(String code, String message) {
                        mTvGetOldCode.setEnabled(true);
                        // Failures to send the step-up code use the GENERIC scene, while the
                        // new-phone send uses OTP_SEND; the fallback string covers errors that
                        // AccountErrors.tip does not map.
                        showTip(AccountErrors.Scene.GENERIC, code, message, R.string.tip_send_code_failed);
                    }
                });
    }

    /** An empty and an invalid number get separate tips; neither starts a request. */
    private void requestNewPhoneCode() {
        // Trimmed, so an input of only spaces counts as empty and gets the input-phone tip.
        final String phone = mEtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PhoneNumbers.isValidMobile(phone)) {
            Toast.makeText(this, R.string.tip_phone_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        mTvGetCode.setEnabled(false);
        // The lambda captures the trimmed number checked above, not the field, so later edits do
        // not change this request.
        AccountTasks.run(() -> AccountRepository.get().sendRebindOtp(phone),
                new AccountTasks.Callback<String>() {
                    @Override
                    public void onSuccess(String challengeId) {
                        mNewPhoneChallengeId = challengeId;
                        mTimer = startCountDown(mTvGetCode, R.string.get_verify_code);
                    }

                    @Override
                    public void onError(String code, String message) {
                        mTvGetCode.setEnabled(true);
                        showTip(AccountErrors.Scene.OTP_SEND, code, message, R.string.tip_send_code_failed);
                    }
                });
    }

    /** Checks run step-up challenge, its code, phone, new-phone challenge, then its code. */
    private void onSubmit() {
        // The challenge ids are copied into finals so the background work sends the values current
        // at the tap, even if a later send overwrites the fields.
        final String stepUpCode = mEtOldCode.getText().toString().trim();
        final String phone = mEtPhone.getText().toString().trim();
        final String code = mEtCode.getText().toString().trim();
        final String stepUpChallengeId = mStepUpChallengeId;
        final String newPhoneChallengeId = mNewPhoneChallengeId;
        // Example: with only the step-up code requested and its code typed, the phone check passes
        // and the next check stops at the missing new-phone challenge with tip_get_code_first.
        if (stepUpChallengeId == null) {
            Toast.makeText(this, R.string.tip_get_code_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(stepUpCode)) {
            Toast.makeText(this, R.string.tip_input_code, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.tip_input_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPhoneChallengeId == null) {
            Toast.makeText(this, R.string.tip_get_code_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.tip_input_code, Toast.LENGTH_SHORT).show();
            return;
        }
        mBtnSubmit.setEnabled(false);
        // rebindPhone's result is not used; returning null lets the work fit a Callback of Void.
        AccountTasks.run(() -> {
            AccountRepository.get().rebindPhone(stepUpChallengeId, stepUpCode, phone,
                    newPhoneChallengeId, code);
            return null;
        }, new AccountTasks.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(ChangePhoneActivity.this, R.string.change_phone_success,
                        Toast.LENGTH_SHORT).show();
                // The rebind cleared the session: login becomes the root of a fresh task.
                Intent intent = new Intent(ChangePhoneActivity.this, LoginActivity.class);
                // CLEAR_TASK with NEW_TASK removes every activity in the task, including the
                // signed-in home, so Back cannot return to screens of the ended session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String code, String message) {
                mBtnSubmit.setEnabled(true);
                showTip(AccountErrors.Scene.GENERIC, code, message, R.string.tip_submit_failed);
            }
        });
    }

    private void showTip(AccountErrors.Scene scene, String code, String message, int fallbackResId) {
        // AccountErrors.tip picks the text from the scene, the server code and message, and the
        // fallback resource.
        Toast.makeText(this, AccountErrors.tip(this, scene, code, message, fallbackResId),
                Toast.LENGTH_SHORT).show();
    }

    /** 60 s in 1 s ticks, as on the other code screens; the label comes back when it ends. */
    private CountDownTimer startCountDown(final TextView label, final int labelRes) {
        // The label stays disabled for the whole countdown and is enabled again only in onFinish.
        label.setEnabled(false);
        return new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time: for example, 59,800 ms shows 59 and
                // 900 ms shows 0.
                label.setText(getString(R.string.resend_verify_code, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                label.setEnabled(true);
                // Restores the label's own text, which differs per control (current-phone code or
                // new-phone code).
                label.setText(labelRes);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from updating views after destruction.
        if (mOldTimer != null) {
            mOldTimer.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
