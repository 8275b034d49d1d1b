/*
 * Routes the launch to HomeActivity when the stored session is logged in, otherwise to
 * LoginActivity, then finishes so it never stays on the back stack. Token expiry is computed for
 * the log line only and does not affect the route.
 */
package com.bradalor.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalor.account.data.AccountSdk;
import com.bradalor.account.ui.HomeActivity;
import com.bradalor.account.ui.LoginActivity;

/**
 * Router: sends logged-in users to the home screen, everyone else to the
 * login screen. It never renders content itself.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loggedIn = AccountSdk.get().tokens().isLoggedIn();
        long accessExpiresAt = AccountSdk.get().tokens().expiresAtEpochMillis();
        long now = System.currentTimeMillis();
        // An expiry of 0 never counts as expired; with a nonzero expiry, e.g. expiresAt 1000 and
        // now 1000, the result is true.
        boolean accessExpired = accessExpiresAt != 0 && now >= accessExpiresAt;
        Log.i("AccountSdk", "MainActivity route: loggedIn=" + loggedIn
                + " accessExpiresAt=" + accessExpiresAt + " now=" + now
                + " accessExpired=" + accessExpired
                + " -> " + (loggedIn ? "HomeActivity" : "LoginActivity"));
        Class<?> target = loggedIn ? HomeActivity.class : LoginActivity.class;
        startActivity(new Intent(this, target));
        // Finishing removes the router, so Back from the target screen does not return here.
        finish();
    }
}
