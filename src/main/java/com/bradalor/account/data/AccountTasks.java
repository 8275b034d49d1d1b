package com.bradalor.account.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.platform.sdk.core.PlatformSdkException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/**
 * Runs blocking SDK calls on a background executor and delivers results/errors on the main thread.
 * Thrown exceptions are mapped to stable error codes instead of crashing the UI.
 */
public final class AccountTasks {

    /**
     * A cached pool starts threads as needed without a bound. Callbacks can arrive in a different
     * order from the run calls.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The device has no network connection. */
    public static final String CODE_NO_NETWORK = "NO_NETWORK";

    /** The server could not be reached. */
    public static final String CODE_SERVER_UNREACHABLE = "SERVER_UNREACHABLE";

    /** The request timed out. */
    public static final String CODE_SERVER_TIMEOUT = "SERVER_TIMEOUT";

    /** The current session is invalid or expired. */
    public static final String CODE_SESSION_EXPIRED = "SESSION_EXPIRED";

    public static final String TAG = "AccountSdk";

    public static boolean isNoNetwork(String code) {
        return CODE_NO_NETWORK.equals(code);
    }

    public static boolean isServerUnreachable(String code) {
        return CODE_SERVER_UNREACHABLE.equals(code);
    }

    public static boolean isServerTimeout(String code) {
        return CODE_SERVER_TIMEOUT.equals(code);
    }

    /** True when {@code code} is the session-expired sentinel surfaced after a 401. */
    public static boolean isSessionExpired(String code) {
        return CODE_SESSION_EXPIRED.equals(code);
    }

    /**
     * True unless the exception is an {@link AccountHttpException} whose request was not
     * authenticated; only a 401 on an authenticated call means the session expired.
     */
    private static boolean isSessionBearing(PlatformSdkException e) {
        // Non-AccountHttpException failures count as session-bearing, so any 401 from them expires
        // the session.
        return !(e instanceof AccountHttpException) || ((AccountHttpException) e).authenticated();
    }

    /** Result callback for a background SDK call, invoked on the main thread. */
    public interface Callback<T> {
        void onSuccess(T value);

        void onError(String errorCode, String message);
    }

    /** A blocking unit of work that produces a value. */
    public interface Work<T> {
        T run() throws Exception;
    }

    private AccountTasks() {
    }

    /** Runs {@code work} off the main thread and delivers the outcome via {@code callback}. */
    public static <T> void run(final Work<T> work, final Callback<T> callback) {
        // Fail fast when the device is offline.
        if (!NetworkUtils.isAvailable(AccountSdk.get().appContext())) {
            Log.w(TAG, "request skipped: no network");
            MAIN.post(() -> callback.onError(CODE_NO_NETWORK, "no network"));
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                final T value = work.run();
                MAIN.post(() -> callback.onSuccess(value));
            } catch (PlatformSdkException e) {
                // Only affects the log text. Error mapping below does not depend on it.
                boolean viaNativeHttp = e.code() != null && e.code().startsWith("ACCOUNT_NATIVE_HTTP_");
                Log.e(TAG, "SDK call failed: status=" + e.statusCode()
                        + " code=" + e.code() + " requestId=" + e.requestId()
                        + " traceId=" + e.traceId() + " message=" + e.getMessage()
                        + (viaNativeHttp
                        ? " (via SDK NativeAccountClient: server error body is discarded;"
                        + " route this call through AccountApi to see code/message/request_id)"
                        : ""), e);
                // A 401 on a session-bearing call: clear local tokens and report SESSION_EXPIRED.
                if (e.statusCode() == 401 && isSessionBearing(e)) {
                    try {
                        // Runs on the worker thread before the error is posted, so the store is
                        // already empty when onError runs.
                        AccountSdk.get().tokens().clear();
                    } catch (RuntimeException ignored) {
                        // Still report SESSION_EXPIRED if the store cannot be cleared.
                    }
                    MAIN.post(() -> callback.onError(CODE_SESSION_EXPIRED, e.getMessage()));
                } else {
                    MAIN.post(() -> callback.onError(e.code(), e.getMessage()));
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "invalid input: " + e.getMessage());
                MAIN.post(() -> callback.onError("INVALID_INPUT", e.getMessage()));
            } catch (Throwable t) {
                // Catch Errors too, so the callback is always invoked.
                String detail = describe(t);
                Log.e(TAG, "unexpected error: " + detail, t);
                String code = transportCode(t);
                MAIN.post(() -> callback.onError(code, detail));
            }
        });
    }

    /**
     * Maps a throwable (or one of its first 10 causes) to a transport error code: timeouts to
     * {@link #CODE_SERVER_TIMEOUT}, other I/O failures to {@link #CODE_SERVER_UNREACHABLE}.
     */
    private static String transportCode(Throwable t) {
        // Walks from the outermost throwable inward, and the first match wins. The cap of 10 also
        // ends cyclic cause chains. Example: a RuntimeException wrapping a SocketTimeoutException
        // gives SERVER_TIMEOUT.
        int depth = 0;
        for (Throwable c = t; c != null && depth < 10; c = c.getCause(), depth++) {
            if (c instanceof SocketTimeoutException || c instanceof InterruptedIOException) {
                return CODE_SERVER_TIMEOUT;
            }
            // The timeout test must stay above this one, because SocketTimeoutException is also an
            // IOException.
            if (c instanceof ConnectException
                    || c instanceof UnknownHostException
                    || c instanceof NoRouteToHostException
                    || c instanceof PortUnreachableException
                    || c instanceof SSLException
                    || c instanceof IOException) {
                return CODE_SERVER_UNREACHABLE;
            }
        }
        // Returned when no I/O failure appears in the first 10 links.
        return "UNKNOWN";
    }

    /** Type + message for the throwable and up to 9 of its causes. */
    private static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (Throwable c = t; c != null && depth < 10; c = c.getCause(), depth++) {
            // Example: "java.lang.RuntimeException: x <- java.net.ConnectException: refused".
            if (sb.length() > 0) sb.append(" <- ");
            sb.append(c.getClass().getName());
            if (c.getMessage() != null) sb.append(": ").append(c.getMessage());
        }
        return sb.toString();
    }

    /** Maps an error code to a display string with a fallback resource. */
    public static String tip(Context context, String errorCode, String message, int fallbackResId) {
        // Always uses the GENERIC scene.
        return AccountErrors.tip(context, AccountErrors.Scene.GENERIC, errorCode, message, fallbackResId);
    }
}
