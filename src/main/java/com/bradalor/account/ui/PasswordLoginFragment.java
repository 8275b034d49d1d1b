/*
 * Builds a password login form with a phone field and a password field that starts masked by
 * AsteriskPasswordTransformation. A clear icon empties the password and is shown only while the
 * password has text, and an eye icon switches between masked and plain text while keeping the
 * caret at the end. The host reads the typed values through getPhone and getPassword, which return
 * an empty string while the views are not yet created.
 */
package com.bradalor.account.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bradalor.account.R;

/**
 * 密码登录 Fragment
 */
public class PasswordLoginFragment extends Fragment implements View.OnClickListener {

    private EditText mEtPhone;
    private EditText mEtPassword;
    private ImageView mIvClear;
    private ImageView mIvEye;

    /**
     * True while the password shows as plain text. Only togglePassword flips it, and it must stay
     * in step with the eye icon and the field's transformation.
     */
    private boolean mPwdVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login_password, container, false);
        mEtPhone = root.findViewById(R.id.et_phone);
        mEtPassword = root.findViewById(R.id.et_password);
        mIvClear = root.findViewById(R.id.iv_clear);
        mIvEye = root.findViewById(R.id.iv_eye);

        // 默认隐藏密码
        mPwdVisible = false;
        // The flag, the masking and the closed-eye icon are set together, so every newly created
        // view starts masked.
        mEtPassword.setTransformationMethod(new AsteriskPasswordTransformation());
        mIvEye.setImageResource(R.drawable.ic_eye_close);

        mIvClear.setOnClickListener(this);
        mIvEye.setOnClickListener(this);

        mEtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon follows the text length. Typing "a" (length 1) shows it, and
                // emptying the field (length 0) removes it from layout. Until the first edit, the
                // icon keeps whatever visibility the layout gives it.
                mIvClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        return root;
    }

    public String getPhone() {
        // The phone is trimmed, but the password is returned exactly as typed, so leading or
        // trailing spaces stay part of it.
        return mEtPhone == null ? "" : mEtPhone.getText().toString().trim();
    }

    public String getPassword() {
        return mEtPassword == null ? "" : mEtPassword.getText().toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.iv_clear){
            // Setting empty text triggers afterTextChanged, which hides the clear icon again.
            mEtPassword.setText("");
        } else if(id == R.id.iv_eye){
            togglePassword();
        }
    }

    private void togglePassword() {
        mPwdVisible = !mPwdVisible;
        if (mPwdVisible) {
            // A null transformation shows the raw characters.
            mEtPassword.setTransformationMethod(null);
            mIvEye.setImageResource(R.drawable.ic_eye_open);
        } else {
            mEtPassword.setTransformationMethod(new AsteriskPasswordTransformation());
            mIvEye.setImageResource(R.drawable.ic_eye_close);
        }
        // Moves the caret after the last character rather than leaving it wherever the
        // transformation change put it.
        mEtPassword.setSelection(mEtPassword.getText().length());
    }
}
