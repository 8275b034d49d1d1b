/*
 * Builds the account security screen: a phone row, a password row and a logout button. The phone
 * row starts blank and is filled in later by an AccountTasks lookup. Tapping either row opens its
 * own editing screen. Logout asks for confirmation, then calls AccountTasks and lands on the login
 * screen.
 */
package com.bradalor.account.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.hmcttheme5.HmctAlertDialog;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;

/**
 * Security settings: phone number, password and logout.
 */
public class AccountSecurityActivity extends BaseActivity {

    private LinearLayout mLayoutItems;
    /**
     * Kept as a field so loadPhone's callback can write the masked number into this row after it
     * has been created.
     */
    private HmctListItem mItemPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        setupToolbarWithBack(getString(R.string.title_account_security));

        mLayoutItems = findViewById(R.id.layout_items);
        // buildItems must run before loadPhone, because the success callback writes into
        // mItemPhone. The null check there only guards against the field not being set yet.
        buildItems();
        loadPhone();

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    private void buildItems() {
        // Phone number
        mItemPhone = addGoItem(getString(R.string.item_phone), "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountSecurityActivity.this, ChangePhoneActivity.class));
            }
        });
        // Password
        addGoItem(getString(R.string.item_account_password), getString(R.string.password_is_set),
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountSecurityActivity.this, ResetPasswordActivity.class));
            }
        });
    }

    /**
     * Rows are added to mLayoutItems in call order, so the phone row appears above the password
     * row.
     */
    private HmctListItem addGoItem(String left, String right, View.OnClickListener listener) {
        HmctListItem item = VisionUtils.inflateGoItem(this, left, null, right);
        item.setOnClickListener(listener);
        mLayoutItems.addView(item);
        return item;
    }

    private void loadPhone() {
        AccountTasks.run(() -> AccountRepository.get().getPhoneMasked(), new AccountTasks.Callback<String>() {
            @Override
            public void onSuccess(String phone) {
                if (phone != null && mItemPhone != null) {
                    mItemPhone.getRightTextView().setText(phone);
                }
            }

            // On failure the phone row simply stays blank, and the user is not told.
            @Override
            public void onError(String code, String message) {
                // Ignore: phone display is optional on this screen.
            }
        });
    }

    private void showLogoutDialog() {
        new HmctAlertDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(getString(R.string.logout_confirm))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLogout();
                    }
                })
                .show();
    }

    /**
     * Both callback branches go to login, so leaving the screen never depends on the backend
     * logout succeeding.
     */
    private void doLogout() {
        AccountTasks.run(() -> {
            AccountRepository.get().logout();
            return null;
        }, new AccountTasks.Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                goToLogin();
            }

            @Override
            public void onError(String code, String message) {
                // Go to login even if logout failed.
                goToLogin();
            }
        });
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task's back stack, so pressing back on the
        // login screen cannot return to these account screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
