package com.bradalor.account.pay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Thin wrapper around the Alipay mobile SDK.
 *
 * {@link PayTask#payV2} blocks for the whole checkout session, so callers
 * should invoke {@link #pay} off the main thread.
 */
public final class AlipayClient {

    public static final String TAG = "AccountPay";

    private AlipayClient() {}

    /**
     * Launch Alipay checkout with the given order string and block until
     * the session ends.
     *
     * @param activity    UI host activity
     * @param orderString Alipay order string
     * @throws IllegalArgumentException if {@code activity} is null or {@code orderString} is empty
     */
    public static AlipayResult pay(Activity activity, String orderString) {
        // Arguments are checked before PayTask is built, so bad input throws without opening any
        // checkout UI.
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        if (TextUtils.isEmpty(orderString)) {
            throw new IllegalArgumentException("empty alipay order string");
        }
        // Only the length is logged, not the order string itself.
        Log.i(TAG, "payV2 start, orderString.len=" + orderString.length());
        // show=true -> show the Alipay checkout UI.
        Map<String, String> raw = new PayTask(activity).payV2(orderString, true);
        // A null map or missing keys become "" here, so status checks on the result never hit
        // null.
        AlipayResult result = new AlipayResult(raw);
        Log.i(TAG, "payV2 done, " + result);
        return result;
    }
}
