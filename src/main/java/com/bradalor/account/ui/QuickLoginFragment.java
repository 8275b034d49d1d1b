/*
 * Phone-and-code login form. Tapping the get-code text checks the phone, asks
 * AccountRepository.sendLoginOtp for a code, stores the returned challengeId and runs a 60-second
 * resend countdown on that text. The host completes login by reading getPhone, getCode and
 * getChallengeId. The challengeId survives view recreation through the saved-state bundle, while
 * the countdown is cancelled in onDestroyView and does not resume.
 */
package com.bradalor.account.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountErrors;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.account.data.PhoneNumbers;

/**
 * 快捷登录 Fragment
 */
public class QuickLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for keeping the challengeId across recreation.
     */
    private static final String STATE_CHALLENGE_ID = "challenge_id";

    private TextView mTvGetCode;
    private EditText mEtPhone;
    private EditText mEtCode;
    /**
     * The most recently started countdown. It is kept so onDestroyView can cancel it.
     */
    private CountDownTimer mTimer;

    // sendLoginOtp 返回的 challengeId
    private String mChallengeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login_quick, container, false);
        mTvGetCode = root.findViewById(R.id.tv_get_code);
        mEtPhone = root.findViewById(R.id.et_phone);
        mEtCode = root.findViewById(R.id.et_code);
        mTvGetCode.setOnClickListener(this);
        if (savedInstanceState != null) {
            // Restores the challengeId from an earlier request, so a code that has already been
            // sent can still be used.
            mChallengeId = savedInstanceState.getString(STATE_CHALLENGE_ID);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, in which case nothing is restored later.
        outState.putString(STATE_CHALLENGE_ID, mChallengeId);
    }

    public String getPhone() {
        // Both getters trim, so stray spaces around the phone or the code are dropped.
        return mEtPhone == null ? "" : mEtPhone.getText().toString().trim();
    }

    public String getCode() {
        return mEtCode == null ? "" : mEtCode.getText().toString().trim();
    }

    public String getChallengeId() {
        // Null until a code request succeeds, unless a previous value was restored.
        return mChallengeId;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_get_code) {
            requestOtp();
        }
    }

    /**
     * 调用 AccountRepository.sendLoginOtp 发验证码，拿 challengeId。
     */
    private void requestOtp() {
        // The empty check comes first, so an empty field gets the input-phone tip rather than the
        // invalid-format tip.
        final String phone = getPhone();
        if (phone.isEmpty()) {
            Toast.makeText(getContext(), R.string.tip_input_phone,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PhoneNumbers.isValidMobile(phone)) {
            Toast.makeText(getContext(), R.string.tip_phone_invalid,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled for the request. An error enables it again, and on success the countdown keeps
        // it disabled.
        mTvGetCode.setEnabled(false);

        AccountTasks.run(
                () -> AccountRepository.get().sendLoginOtp(phone),
                new AccountTasks.Callback<String>() {
                    @Override
                    public void onSuccess(String challengeId) {
                        // The fragment may have detached while the request ran. Touching its views
                        // or context then is skipped.
                        if (!isAdded()) {
                            return;
                        }
                        // Each successful request replaces the previous challengeId.
                        mChallengeId = challengeId;
                        // A view destroyed meanwhile gets no countdown: nothing would cancel it.
                        if (getView() != null) {
                            startCountDown();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String message) {
                        if (!isAdded()) {
                            return;
                        }
                        // Re-enabled so the user can retry at once.
                        mTvGetCode.setEnabled(true);
                        // Picks a message for the OTP_SEND scene from the error code and message,
                        // with tip_send_code_failed as the fallback.
                        String tip = AccountErrors.tip(
                                getContext(),
                                AccountErrors.Scene.OTP_SEND,
                                errorCode,
                                message,
                                R.string.tip_send_code_failed
                        );
                        Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    private void startCountDown() {
        mTvGetCode.setEnabled(false);
        // Runs 60000 ms with a tick every 1000 ms, and only onFinish re-enables the text.
        mTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds. For example, 42500 ms left gives 42.
                mTvGetCode.setText(getString(R.string.resend_verify_code,
                        (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                mTvGetCode.setEnabled(true);
                mTvGetCode.setText(R.string.get_verify_code);
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops further ticks from writing to the TextView of a destroyed view.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
