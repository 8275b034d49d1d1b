/*
 * Routes the user after login: reads the profile through AccountTasks and, in the callback, opens
 * either the home screen or the personal info page in guide mode. The personal info page is chosen
 * when the profile reports no display name. A failed profile read falls back to home, so login
 * never stalls on it. Each route first checks that the source activity is still alive, then starts
 * the target in a cleared task and finishes the source.
 */
package com.bradalor.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bradalor.account.data.AccountProfile;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountTasks;

/**
 * 会话管理：登录成功后读取资料，未录姓名去资料页，否则进主页。
 */
public final class SessionManager {

    private SessionManager() {
    }

    /** 登录成功后的入口获取逻辑：读取资料判断是否录姓名。 */
    public static void enterAfterLogin(final Activity from) {
        AccountTasks.run(() -> AccountRepository.get().getMe(), new AccountTasks.Callback<AccountProfile>() {
            @Override
            public void onSuccess(AccountProfile me) {
                if (me.hasUserDisplayName()) {
                    enterHome(from);
                } else {
                    enterProfileGuide(from);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // 读不到资料不卡登录：降级进主页。
                Log.w("AccountSdk", "post-login profile read failed, entering home: code=" + errorCode);
                enterHome(from);
            }
        });
    }

    /** 进主页壳（清栈）。 */
    private static void enterHome(Activity from) {
        // The callback can arrive after the source screen has begun closing; in that case nothing
        // is started and the user stays where they are.
        if (from.isFinishing() || from.isDestroyed()) {
            return;
        }
        start(from, new Intent(from, HomeActivity.class));
    }

    /** 进资料页引导录入姓名（清栈）。 */
    private static void enterProfileGuide(Activity from) {
        if (from.isFinishing() || from.isDestroyed()) {
            return;
        }
        Intent intent = new Intent(from, PersonalInfoActivity.class);
        intent.putExtra(PersonalInfoActivity.EXTRA_MODE, PersonalInfoActivity.MODE_GUIDE);
        start(from, intent);
    }

    private static void start(Activity from, Intent intent) {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the target cannot return
        // to the login screens; finish also ends the source.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
        from.finish();
    }
}
