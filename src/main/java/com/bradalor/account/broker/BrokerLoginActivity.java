package com.bradalor.account.broker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalor.account.data.AccountSdk;
import com.bradalor.account.ui.LoginActivity;

/**
 * Broker entry for login requests: opens the login screen in a fresh task
 * unless the user is already signed in.
 */
public final class BrokerLoginActivity extends AppCompatActivity {

    private static final String TAG = "AccountBroker";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tolerates a null intent; the source app id is only logged.
        Log.i(TAG, "login requested via broker entry, source_app_id="
                + (getIntent() == null
                ? null
                : getIntent().getStringExtra(AccountBrokerContract.EXTRA_SOURCE_APP_ID)));
        // If the user is already signed in, the activity just closes. No result is returned to the
        // caller.
        if (AccountSdk.get().tokens().isLoggedIn()) {
            // Already signed in; nothing to do.
            finish();
            return;
        }
        Intent login = new Intent(this, LoginActivity.class);
        // Login becomes the root of a cleared task, so no earlier account screen stays behind it.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        finish();
    }
}
