package com.bradalor.account.data;

import com.platform.sdk.commerce.CommerceClient;
import com.platform.sdk.commerce.CommerceModels;

/**
 * Commerce repository backed by the SDK {@link CommerceClient}, which attaches the current access
 * token itself.
 */
public final class CommerceRepository {

    /**
     * Stateless singleton. The client is looked up on every call, so AccountSdk.init must have run
     * before any method is used.
     */
    private static final CommerceRepository INSTANCE = new CommerceRepository();

    public static CommerceRepository get() {
        return INSTANCE;
    }

    private CommerceRepository() {
    }

    private CommerceClient client() {
        return AccountSdk.get().commerce();
    }

    // ---- Wallet ----

    public CommerceModels.WalletSummary wallet() {
        return client().wallet();
    }

    /** One page of wallet history entries for {@code currency}. */
    public CommerceModels.WalletHistoryPage walletHistory(String currency, int limit, String cursor) {
        // limit and cursor are passed through unchanged. The value for the next page comes from
        // the returned page.
        return client().walletHistory(currency, limit, cursor);
    }

    // ---- Membership ----

    public CommerceModels.Subscription subscription() {
        return client().subscription();
    }

    // ---- Catalog & orders ----

    public CommerceModels.Catalog catalog(String audience) {
        return client().catalog(audience);
    }

    /** Creates an order with the "alipay" payment method. */
    public CommerceModels.OrderResult createAlipayOrder(String skuId, String countryRegion, String idempotencyKey) {
        // The payment method is fixed to "alipay". Other methods would need another entry point.
        return client().createOrder(skuId, "alipay", countryRegion, idempotencyKey);
    }

    /** Prepares Alipay payment for an existing order. */
    public CommerceModels.PaymentPreparation prepareAlipayPayment(String orderId, String idempotencyKey) {
        // idempotencyKey is passed through as given.
        return client().prepareAlipayPayment(orderId, idempotencyKey);
    }

    /** Reads an order. */
    public CommerceModels.Order order(String orderId) {
        return client().getOrder(orderId);
    }
}
