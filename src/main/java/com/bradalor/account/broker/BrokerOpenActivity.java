/*
 * Handles a broker entry by sending logged-in users to HomeActivity and others to LoginActivity,
 * logging the caller's optional source_app_id extra, then finishing.
 */
package com.bradalor.account.broker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalor.account.data.AccountSdk;
import com.bradalor.account.ui.HomeActivity;
import com.bradalor.account.ui.LoginActivity;

/**
 * Opens the account app from a broker entry. Logged-in users go to the home
 * screen; users without a local session enter login.
 */
public final class BrokerOpenActivity extends AppCompatActivity {

    private static final String TAG = "AccountBroker";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The source id is optional and only logged, so a missing intent or extra yields null and
        // changes nothing.
        String sourceAppId = getIntent() == null
                ? null
                : getIntent().getStringExtra(AccountBrokerContract.EXTRA_SOURCE_APP_ID);
        boolean loggedIn = AccountSdk.get().tokens().isLoggedIn();
        Log.i(TAG, "open account requested via broker entry, source_app_id="
                + sourceAppId + ", loggedIn=" + loggedIn);
        Class<?> target = loggedIn ? HomeActivity.class : LoginActivity.class;
        Intent next = new Intent(this, target);
        // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task, dropping
        // whatever that task held before.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }
}
