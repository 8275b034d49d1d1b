package com.bradalor.account.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Local network check used by {@link AccountTasks#run} to fail fast when the device is offline.
 * It only checks local connectivity, not whether the backend is reachable.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected (with internet capability on API 23+). Also true when
     * there is no context or no connectivity manager, so the request is attempted anyway.
     */
    public static boolean isAvailable(Context context) {
        // A missing context fails open, so the request is still attempted.
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        // getActiveNetwork needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // The INTERNET capability means the network claims internet access. It does not prove
            // the backend is reachable.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
