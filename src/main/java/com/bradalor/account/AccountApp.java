/*
 * Initialises AccountSdk once per process, before activities or the broker service use it.
 */
package com.bradalor.account;

import android.app.Application;

import com.bradalor.account.data.AccountSdk;

public class AccountApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AccountSdk.init(this);
    }
}
