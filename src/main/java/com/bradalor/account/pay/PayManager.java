package com.bradalor.account.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradalor.account.data.CommerceRepository;
import com.platform.sdk.commerce.CommerceModels;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the purchase flow on a background thread and posts results back to the
 * main thread:
 *
 * <pre>
 *   create order (idempotency key)
 *   prepare payment                 -> Alipay order string
 *   Alipay SDK pay
 *   query order                     -> confirm the backend marked it paid
 * </pre>
 *
 * The SDK's own success status is not trusted; the order status reported by the
 * backend decides the outcome.
 */
public final class PayManager {

    private static final String TAG = "AccountPay";

    /** Error codes surfaced to {@link Callback#onError}. */
    public static final String CODE_CREATE_FAILED = "ORDER_CREATE_FAILED";
    public static final String CODE_PREPARE_FAILED = "ORDER_PREPARE_FAILED";
    public static final String CODE_QUERY_FAILED = "ORDER_QUERY_FAILED";
    public static final String CODE_PAY_FAILED = "ALIPAY_PAY_FAILED";

    private static final int POLL_MAX_ATTEMPTS = 5;
    private static final long POLL_INTERVAL_MS = 1500L;

    /**
     * Each purchase holds its own pool thread while it blocks in payV2 and then in polling.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Every Callback method is posted through this handler, so it runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PayManager() {}

    /**
     * Callback delivered on the MAIN thread.
     */
    public interface Callback {
        /** Backend reports the order as paid. */
        void onPaid(CommerceModels.Order paidOrder);

        /**
         * Alipay returned non-cancel but the backend has not confirmed the order paid
         * within the polling window. Carries the order id.
         */
        void onPending(String orderId);

        /** User cancelled the Alipay checkout. */
        void onCancelled();

        /** Any hard failure. {@code code} is one of the CODE_* values. */
        void onError(String code, String message);
    }

    /**
     * Start an Alipay purchase for {@code skuId} in {@code countryRegion}.
     *
     * @param activity      UI host passed through to the Alipay SDK
     * @param skuId         sku id
     * @param countryRegion region passed to the backend
     * @param callback      result sink, invoked on the main thread
     */
    public static void purchase(final Activity activity,
            final String skuId,
            final String countryRegion,
            final Callback callback) {
        // One idempotency key for this purchase attempt.
        final String idempotencyKey = UUID.randomUUID().toString();

        // The key is made on the caller's thread and shared by create and prepare. A new
        // purchase() call gets a new key.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                runFlow(activity, skuId, countryRegion, idempotencyKey, callback);
            }
        });
    }

    private static void runFlow(Activity activity,
            String skuId,
            String countryRegion,
            String idempotencyKey,
            final Callback callback) {
        CommerceRepository repo = CommerceRepository.get();

        // 1) Create the order.
        final String orderId;
        try {
            // Throwable is caught so that any failure, including a missing order in the response,
            // ends the flow. Every path posts exactly one callback.
            CommerceModels.OrderResult created = repo.createAlipayOrder(skuId, countryRegion, idempotencyKey);
            orderId = created.order().orderId();
            Log.i(TAG, "order created id=" + orderId + " status=" + created.order().status());
        } catch (Throwable t) {
            Log.e(TAG, "create order failed", t);
            postError(callback, CODE_CREATE_FAILED, safeMessage(t));
            return;
        }

        // 2) Prepare payment: the backend returns the Alipay order string.
        final String alipayOrderString;
        try {
            alipayOrderString = repo.prepareAlipayPayment(orderId, idempotencyKey).alipayOrderString();
            // An empty string is rejected here because AlipayClient would throw for it, and that
            // would be reported as CODE_PAY_FAILED instead.
            if (alipayOrderString == null || alipayOrderString.isEmpty()) {
                postError(callback, CODE_PREPARE_FAILED, "empty alipay order string");
                return;
            }
        } catch (Throwable t) {
            Log.e(TAG, "prepare payment failed", t);
            postError(callback, CODE_PREPARE_FAILED, safeMessage(t));
            return;
        }

        // 3) Launch the Alipay SDK. This blocks until the checkout session ends.
        final AlipayResult sdkResult;
        try {
            sdkResult = AlipayClient.pay(activity, alipayOrderString);
        } catch (Throwable t) {
            Log.e(TAG, "payV2 failed", t);
            postError(callback, CODE_PAY_FAILED, safeMessage(t));
            return;
        }

        // Only a cancel skips polling. Failed, unknown and success statuses all go to the backend
        // check.
        if (sdkResult.isCancelled()) {
            MAIN.post(() -> callback.onCancelled());
            return;
        }

        // 4) Any non-cancel result: poll the backend for the paid state.
        final CommerceModels.Order paid = pollOrderPaid(repo, orderId, callback);
        if (paid != null) {
            MAIN.post(() -> callback.onPaid(paid));
        } else {
            Log.i(TAG, "order not confirmed paid after polling id=" + orderId
                  + " syncStatus=" + sdkResult.resultStatus());
            MAIN.post(() -> callback.onPending(orderId));
        }
    }

    /**
     * Query the backend for the order a few times to see whether it is paid.
     *
     * @return the paid order, or null if it is not confirmed within the polling budget
     */
    private static CommerceModels.Order pollOrderPaid(CommerceRepository repo,
            String orderId,
            Callback callback) {
        // A query that throws still uses up an attempt.
        for (int attempt = 1; attempt <= POLL_MAX_ATTEMPTS; attempt++) {
            try {
                CommerceModels.Order order = repo.order(orderId);
                String status = order.status();
                Log.i(TAG, "poll order id=" + orderId + " attempt=" + attempt + " status=" + status);
                if (isPaid(status)) {
                    return order;
                }
            } catch (Throwable t) {
                Log.w(TAG, "query order failed attempt=" + attempt, t);
                // Keep polling on query failures.
            }
            // There is no wait after the last attempt.
            if (attempt < POLL_MAX_ATTEMPTS) {
                sleep(POLL_INTERVAL_MS);
            }
        }
        return null;
    }

    /**
     * Matching ignores case, so "PAID" counts. A null or unlisted status means not paid.
     */
    private static boolean isPaid(String status) {
        if (status == null) return false;
        String normalized = status.toLowerCase(Locale.ROOT);
        return normalized.equals("paid")
                || normalized.equals("succeeded")
                || normalized.equals("success")
                || normalized.equals("completed")
                || normalized.equals("active")
                || normalized.equals("fulfilled");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. Later sleeps then throw at once, so the remaining
            // attempts run without a delay.
            Thread.currentThread().interrupt();
        }
    }

    private static void postError(final Callback callback, final String code, final String message) {
        MAIN.post(() -> callback.onError(code, message));
    }

    /**
     * Never returns null. It falls back to the exception class name.
     */
    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        return m == null ? t.getClass().getSimpleName() : m;
    }
}
