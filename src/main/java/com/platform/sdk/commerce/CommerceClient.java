/*
 * Sends commerce requests for one configured product to the mobile BFF and turns the strict JSON
 * replies into CommerceModels values. Each public operation checks its arguments (throwing
 * IllegalArgumentException) and builds a JSON body by concatenating escaped strings. It then sends
 * the request through execute or executeWithIdempotency, which add authenticated headers and
 * require one exact status code. The parse methods check each object's key set with exact or
 * allowed, then check each field's length, pattern or allowed value, and turn most mismatches into
 * a 502 INVALID_BILLING_RESPONSE exception. Product and client gates read the shared config before
 * any request is sent, so a wrongly bound client fails locally.
 */
package com.platform.sdk.commerce;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Mobile V1 commerce BFF client. */
public final class CommerceClient {
  /**
   * Largest accepted signedTransaction length in characters: 960 * 1024 = 983,040.
   * verifyAppleTransaction passes it as the upper bound to bounded, with a lower bound of 16.
   */
  private static final int MAX_SIGNED_TRANSACTION = 960 * 1024;
  /**
   * Upper length bound for alipay_order_string in a prepare response. The lower bound, checked in
   * parsePaymentPreparation, is 64.
   */
  private static final int MAX_ALIPAY_ORDER_STRING = 4096;
  /**
   * Thirty days in seconds: 30 * 24 * 60 * 60 = 2,592,000. parsePhoneV5SkuFacts rejects any SKU
   * whose period_seconds differs from this.
   */
  private static final long PHONE_PERIOD_SECONDS = 30L * 24L * 60L * 60L;

  /**
   * Source of the product id and client id and of BFF path resolution. Every request, every
   * product or client gate and every response product_id check reads it.
   */
  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;
  /**
   * Asked for an access token inside headers, so each request makes its own accessToken call.
   */
  private final PlatformAccessTokenProvider tokens;
  private final PlatformAppAttestationProvider attestation;

  /**
   * Stores the four collaborators as given, with no checks; a null collaborator only fails when it
   * is first used.
   */
  public CommerceClient(
      PlatformSdkConfig config,
      PlatformHttpClient http,
      PlatformAccessTokenProvider tokens,
      PlatformAppAttestationProvider attestation) {
    this.config = config;
    this.http = http;
    this.tokens = tokens;
    this.attestation = attestation;
  }

  /**
   * The same configured value that basePath embeds in every URL and that productId(body) requires
   * each response to echo.
   */
  public String productId() {
    return config.productId();
  }

  /**
   * The region must be 1 to 16 characters and is form-encoded into the query. The reply must hold
   * exactly product_id and products, with product_id equal to the configured one. There may be at
   * most 1000 products, and one malformed product fails the whole catalog.
   */
  public CommerceModels.Catalog catalog(String countryRegion) {
    String region = bounded(countryRegion, "countryRegion", 1, 16);
    PlatformResponse response = execute(
        "GET", basePath() + "/catalog?country_region=" + PlatformUrlEncoding.formComponent(region),
        "commerce.catalog.read", "", 200);
    String body = response.body();
    exact(body, "product_id", "products");
    String productId = productId(body);
    List<CommerceModels.Product> products = new ArrayList<>();
    for (String item : objects(body, "products", 1000)) products.add(parseProduct(item));
    return new CommerceModels.Catalog(productId, products);
  }

  /**
   * The key is checked before the other arguments, so a bad key fails first. The same key goes
   * into both the body and the Idempotency-Key header. Only status 201 is accepted.
   */
  public CommerceModels.OrderResult createOrder(
      String skuId, String channel, String countryRegion, String idempotencyInput) {
    String key = idempotencyKey(idempotencyInput);
    String body = "{\"sku_id\":\"" + esc(bounded(skuId, "skuId", 1, 128)) + "\","
        + "\"channel\":\"" + esc(orderChannel(channel)) + "\","
        + "\"country_region\":\"" + esc(bounded(countryRegion, "countryRegion", 1, 16)) + "\","
        + "\"idempotency_key\":\"" + esc(key) + "\"}";
    return parseOrderResult(executeWithIdempotency(
        "POST", basePath() + "/orders", "commerce.order.create", body, key, 201).body());
  }

  /**
   * The order id must be 1 to 128 characters and is encoded as one path segment, so a slash inside
   * it cannot add path levels.
   */
  public CommerceModels.Order getOrder(String orderId) {
    String body = execute(
        "GET", basePath() + "/orders/" + PlatformUrlEncoding.pathSegment(
            bounded(orderId, "orderId", 1, 128)),
        "commerce.order.read", "", 200).body();
    // An idempotent key is tolerated beside order, but getOrder never reads its value.
    allowed(body, new String[] {"order"}, new String[] {"idempotent"});
    return parseOrder(PlatformJson.requiredObject(body, "order"));
  }

  /**
   * Passes no app account token, so preparePayment leaves that field out of the body.
   */
  public CommerceModels.PaymentPreparation prepareWeChatPayment(String orderId, String idempotencyInput) {
    return preparePayment(orderId, "wechat", null, idempotencyInput);
  }

  public CommerceModels.PaymentPreparation prepareAlipayPayment(String orderId, String idempotencyInput) {
    return preparePayment(orderId, "alipay", null, idempotencyInput);
  }

  /**
   * The gate runs before any argument check, so a phone product or a client id without the "-ios"
   * suffix gets IllegalStateException even when every argument is valid. The token must be 16 to
   * 128 characters.
   */
  public CommerceModels.PaymentPreparation prepareApplePayment(
      String orderId, String appAccountToken, String idempotencyInput) {
    requireAppleClient();
    return preparePayment(orderId, "apple_iap",
        bounded(appAccountToken, "appAccountToken", 16, 128), idempotencyInput);
  }

  public CommerceModels.Verification verifyAppleTransaction(
      String signedTransaction, String appAccountToken, String idempotencyInput) {
    requireAppleClient();
    // Bounded to 16 to 983,040 characters before anything is sent.
    String transaction = bounded(signedTransaction, "signedTransaction", 16, MAX_SIGNED_TRANSACTION);
    String key = idempotencyKey(idempotencyInput);
    String body = appleBody(
        "signed_transaction", transaction,
        bounded(appAccountToken, "appAccountToken", 16, 128), key);
    // Posts to the ":verify" action path and expects 200. The reply is parsed the same way as each
    // element of a restore result.
    return parseVerification(executeWithIdempotency(
        "POST", basePath() + "/iap/apple/transactions:verify", "commerce.apple.verify", body, key, 200)
        .body());
  }

  /**
   * Restores by transaction id (1 to 256 characters) and returns every verification the server
   * lists.
   */
  public CommerceModels.RestoreResult restoreAppleTransactions(
      String transactionId, String appAccountToken, String idempotencyInput) {
    requireAppleClient();
    String key = idempotencyKey(idempotencyInput);
    String body = appleBody(
        "transaction_id", bounded(transactionId, "transactionId", 1, 256),
        bounded(appAccountToken, "appAccountToken", 16, 128), key);
    String response = executeWithIdempotency(
        "POST", basePath() + "/iap/apple:restore", "commerce.apple.restore", body, key, 200).body();
    // The reply must carry exactly count and restored, and restored may hold at most 1000 objects.
    exact(response, "count", "restored");
    List<CommerceModels.Verification> items = new ArrayList<>();
    for (String item : objects(response, "restored", 1000)) items.add(parseVerification(item));
    // Cross-check between the two fields: a count of 2 with three parsed items is rejected as an
    // invalid response.
    if (nonNegative(response, "count") != items.size()) throw invalidResponse();
    return new CommerceModels.RestoreResult(items);
  }

  /**
   * A plain read with no idempotency key. The reply goes through parseSubscription, which requires
   * product_id to match the config.
   */
  public CommerceModels.Subscription subscription() {
    return parseSubscription(execute(
        "GET", basePath() + "/subscription", "commerce.subscription.read", "", 200).body());
  }

  /**
   * The reason must be 1 to 256 characters with no CR or LF. The reply has the same shape as
   * subscription().
   */
  public CommerceModels.Subscription cancelSubscription(String reason, String idempotencyInput) {
    String key = idempotencyKey(idempotencyInput);
    String body = "{\"idempotency_key\":\"" + esc(key) + "\","
        + "\"reason\":\"" + esc(bounded(reason, "reason", 1, 256)) + "\"}";
    return parseSubscription(executeWithIdempotency(
        "POST", basePath() + "/subscription:cancel", "commerce.subscription.cancel", body, key, 200)
        .body());
  }

  /**
   * The target SKU must be 1 to 128 characters. The returned quote_id feeds
   * createMembershipChangeOrder.
   */
  public CommerceModels.MembershipQuote quoteMembershipChange(
      String targetSkuId, String idempotencyInput) {
    String key = idempotencyKey(idempotencyInput);
    String body = "{\"target_sku_id\":\"" + esc(bounded(targetSkuId, "targetSkuId", 1, 128)) + "\","
        + "\"idempotency_key\":\"" + esc(key) + "\"}";
    return parseMembershipQuote(executeWithIdempotency(
        "POST", basePath() + "/membership:quote", "commerce.membership.quote", body, key, 200)
        .body());
  }

  /**
   * The quote id must be 8 to 128 characters. The channel goes through membershipPaymentChannel,
   * which adds the phone and iOS checks to the basic channel list. Only 201 is accepted.
   */
  public CommerceModels.OrderResult createMembershipChangeOrder(
      String quoteId, String paymentChannel, String idempotencyInput) {
    String key = idempotencyKey(idempotencyInput);
    String body = "{\"quote_id\":\"" + esc(bounded(quoteId, "quoteId", 8, 128)) + "\","
        + "\"payment_channel\":\"" + esc(membershipPaymentChannel(paymentChannel)) + "\","
        + "\"idempotency_key\":\"" + esc(key) + "\"}";
    return parseOrderResult(executeWithIdempotency(
        "POST", basePath() + "/membership:change", "commerce.membership.change", body, key, 201)
        .body());
  }

  /**
   * A read returning the active tier, overall expiry and optional auto-renewal block.
   */
  public CommerceModels.MembershipSnapshot membership() {
    return parseMembershipSnapshot(execute(
        "GET", basePath() + "/membership", "commerce.membership.read", "", 200).body());
  }

  /**
   * The body carries only the idempotency key; the reply is a full membership snapshot.
   */
  public CommerceModels.MembershipSnapshot cancelMembershipAutoRenewal(String idempotencyInput) {
    String key = idempotencyKey(idempotencyInput);
    String body = "{\"idempotency_key\":\"" + esc(key) + "\"}";
    return parseMembershipSnapshot(executeWithIdempotency(
        "POST",
        basePath() + "/membership/auto-renew:cancel",
        "commerce.membership.auto_renew.cancel",
        body,
        key,
        200).body());
  }

  /**
   * Only the "lingban" product may call this; any other gets IllegalArgumentException rather than
   * the IllegalStateException used by the wallet gates. The relation id must be 8 to 128
   * characters.
   */
  public CommerceModels.MembershipQuote quoteLingbanMembershipGift(
      String relationId,
      String targetSkuId,
      String idempotencyInput) {
    requireLingbanProduct();
    String key = idempotencyKey(idempotencyInput);
    // Narrows the target to the two month-pass SKUs before any request is built.
    String target = lingbanGiftMonthPassSku(targetSkuId);
    String body = "{\"relation_id\":\"" + esc(bounded(relationId, "relationId", 8, 128)) + "\","
        + "\"target_sku_id\":\"" + esc(target) + "\","
        + "\"idempotency_key\":\"" + esc(key) + "\"}";
    return parseMembershipQuote(executeWithIdempotency(
        "POST",
        basePath() + "/membership/gifts:quote",
        "commerce.membership.gift.quote",
        body,
        key,
        200).body());
  }

  /**
   * Purchases a gift from a quote. It uses the same channel rules as membership changes and
   * expects 201.
   */
  public CommerceModels.OrderResult createLingbanMembershipGiftOrder(
      String quoteId,
      String paymentChannel,
      String idempotencyInput) {
    requireLingbanProduct();
    String key = idempotencyKey(idempotencyInput);
    String body = "{\"quote_id\":\"" + esc(bounded(quoteId, "quoteId", 8, 128)) + "\","
        + "\"payment_channel\":\"" + esc(membershipPaymentChannel(paymentChannel)) + "\","
        + "\"idempotency_key\":\"" + esc(key) + "\"}";
    return parseOrderResult(executeWithIdempotency(
        "POST",
        basePath() + "/membership/gifts",
        "commerce.membership.gift.purchase",
        body,
        key,
        201).body());
  }

  /**
   * Phone-only. It shares the /wallet path with lingbanWallet, but the reply is parsed into the
   * bucket-based phone shape.
   */
  public CommerceModels.WalletSummary wallet() {
    requirePhoneProduct();
    return parseWallet(execute("GET", basePath() + "/wallet", "commerce.wallet.read", "", 200)
        .body());
  }

  /**
   * Lingban-only. It reads the same /wallet path but expects the daily-allowance shape.
   */
  public CommerceModels.LingbanWalletSummary lingbanWallet() {
    requireLingbanProductForWallet();
    return parseLingbanWallet(execute(
        "GET", basePath() + "/wallet", "commerce.wallet.read", "", 200).body());
  }

  /**
   * The history type must be consumption or recharge, and the page size must be 1 to 100.
   */
  public CommerceModels.WalletHistoryPage walletHistory(
      String historyType, int pageSize, String pageToken) {
    String requested = oneOf(historyType, "historyType", "consumption", "recharge");
    if (pageSize < 1 || pageSize > 100) throw new IllegalArgumentException("pageSize is invalid");
    StringBuilder path = new StringBuilder(basePath())
        .append("/wallet/history?history_type=")
        .append(PlatformUrlEncoding.formComponent(requested))
        .append("&page_size=").append(pageSize);
    // A null token means the first page, so page_token is left out of the query. Any other token
    // must be 1 to 512 characters and is form-encoded.
    if (pageToken != null) {
      path.append("&page_token=")
          .append(PlatformUrlEncoding.formComponent(bounded(pageToken, "pageToken", 1, 512)));
    }
    CommerceModels.WalletHistoryPage page = parseWalletHistory(
        execute("GET", path.toString(), "commerce.wallet.history.read", "", 200).body());
    // The reply must echo the request. For example, asking for 20 and getting page_size 50 is
    // rejected, even though 50 is in range by itself.
    if (!requested.equals(page.historyType()) || page.pageSize() != pageSize) {
      throw invalidResponse();
    }
    return page;
  }

  /**
   * Shared by the three prepare methods. The channel is one of the callers' fixed literals and is
   * passed on so the parser can check the reply's channel against it.
   */
  private CommerceModels.PaymentPreparation preparePayment(
      String orderId, String channel, String appAccountToken, String idempotencyInput) {
    String key = idempotencyKey(idempotencyInput);
    StringBuilder body = new StringBuilder("{\"order_id\":\"")
        .append(esc(bounded(orderId, "orderId", 1, 128))).append("\",\"channel\":\"").append(channel)
        .append("\"");
    // Only the Apple path supplies a token; for the others the field is left out of the body
    // rather than sent as null.
    if (appAccountToken != null) {
      body.append(",\"app_account_token\":\"").append(esc(appAccountToken)).append("\"");
    }
    body.append(",\"idempotency_key\":\"").append(esc(key)).append("\"}");
    return parsePaymentPreparation(executeWithIdempotency(
        "POST", basePath() + "/payments:prepare", "commerce.payment.prepare",
        body.toString(), key, 200).body(), channel);
  }

  /**
   * Splits a prepare reply into the common payment and the one channel-specific request the
   * expected channel needs.
   */
  private CommerceModels.PaymentPreparation parsePaymentPreparation(
      String body, String expectedChannel) {
    // payment and idempotent are mandatory; the three request fields are optional here, and their
    // count is checked below.
    allowed(body, new String[] {"payment", "idempotent"},
        new String[] {"storekit_request", "wechat_pay_request", "alipay_order_string"});
    CommerceModels.Payment payment = parsePayment(PlatformJson.requiredObject(body, "payment"));
    // A reply for a different channel than requested is rejected, even if well formed.
    if (!expectedChannel.equals(payment.channel())) throw invalidResponse();
    // A null result from these lookups is counted as that request being absent.
    String storeKitJson = PlatformJson.objectField(body, "storekit_request");
    String weChatJson = PlatformJson.objectField(body, "wechat_pay_request");
    String alipayOrderString = PlatformJson.stringField(body, "alipay_order_string");
    // Exactly one channel-specific request must be present.
    int requestCount = (storeKitJson == null ? 0 : 1)
        + (weChatJson == null ? 0 : 1) + (alipayOrderString == null ? 0 : 1);
    // The count alone is not enough: a wechat call whose reply holds only alipay_order_string
    // passes this check but fails the null check in the wechat branch.
    if (requestCount != 1) throw invalidResponse();

    CommerceModels.StoreKitRequest storeKitRequest = null;
    CommerceModels.WeChatPayRequest weChatPayRequest = null;
    if ("apple_iap".equals(expectedChannel)) {
      if (storeKitJson == null) throw invalidResponse();
      // The StoreKit object must have exactly bundle_id and product_id, each 1 to 256 characters.
      exact(storeKitJson, "bundle_id", "product_id");
      storeKitRequest = new CommerceModels.StoreKitRequest(
          required(storeKitJson, "bundle_id", 256), required(storeKitJson, "product_id", 256));
    } else if ("wechat".equals(expectedChannel)) {
      if (weChatJson == null) throw invalidResponse();
      exact(weChatJson, "app_id", "partner_id", "prepay_id", "package_value",
          "nonce_str", "timestamp", "signature");
      String packageValue = required(weChatJson, "package_value", 32);
      // The package value must be this one literal; any other content is rejected.
      if (!"Sign=WXPay".equals(packageValue)) throw invalidResponse();
      String timestamp = required(weChatJson, "timestamp", 10);
      // The timestamp must be exactly ten ASCII digits. The length bound of 10 plus this pattern
      // rules out signs, spaces and decimals.
      if (!timestamp.matches("\\d{10}")) throw invalidResponse();
      weChatPayRequest = new CommerceModels.WeChatPayRequest(
          required(weChatJson, "app_id", 64), required(weChatJson, "partner_id", 64),
          required(weChatJson, "prepay_id", 128), packageValue,
          required(weChatJson, "nonce_str", 64), timestamp,
          required(weChatJson, "signature", 512));
    } else if ("alipay".equals(expectedChannel)) {
      // The order string is only length-checked (64 to 4096) and then passed through unchanged.
      bounded(alipayOrderString, "alipayOrderString", 64, MAX_ALIPAY_ORDER_STRING);
    } else {
      // Any channel besides the three literals is treated as an invalid response.
      throw invalidResponse();
    }
    // The request objects for channels other than the expected one stay null in the result.
    return new CommerceModels.PaymentPreparation(payment,
        PlatformJson.requiredBoolean(body, "idempotent"), storeKitRequest, weChatPayRequest,
        alipayOrderString);
  }

  /**
   * Several listed keys (billing_period and the optional duration, membership_tier, purchase_mode)
   * are checked for presence or allowance only and never copied into the model.
   */
  private CommerceModels.Product parseProduct(String body) {
    allowed(body, new String[] {
        "sku_id", "sku_name", "sku_type", "billing_period", "entitlement_type",
        "prices", "channel_mappings"
    }, new String[] {"duration", "membership_tier", "purchase_mode", "phone_v5"});
    // phone_v5 is optional. When present it must pass the fixed catalog, pool and period checks.
    String phoneV5 = PlatformJson.objectField(body, "phone_v5");
    CommerceModels.PhoneV5SkuFacts phoneV5Facts =
        phoneV5 == null ? null : parsePhoneV5SkuFacts(phoneV5);
    List<CommerceModels.Price> prices = new ArrayList<>();
    // At most 100 prices. Each must have exactly nine keys, a channel from the three payment
    // channels and a decimal amount.
    for (String item : objects(body, "prices", 100)) {
      exact(item, "price_id", "channel", "country_region", "currency", "price_amount",
          "price_kind", "price_version", "price_stage", "discount_lineage");
      prices.add(new CommerceModels.Price(
          required(item, "price_id", 128), payChannel(item, "channel"),
          required(item, "country_region", 16), required(item, "currency", 3),
          amount(item, "price_amount"), commercePriceKind(item, "price_kind"),
          required(item, "price_version", 128), required(item, "price_stage", 64),
          parseDiscountLineage(item, "discount_lineage")));
    }
    List<CommerceModels.ChannelMapping> mappings = new ArrayList<>();
    // At most 100 mappings, each with exactly channel, platform and channel_product_id.
    for (String item : objects(body, "channel_mappings", 100)) {
      exact(item, "channel", "platform", "channel_product_id");
      mappings.add(new CommerceModels.ChannelMapping(payChannel(item, "channel"),
          required(item, "platform", 32), required(item, "channel_product_id", 256)));
    }
    return new CommerceModels.Product(
        required(body, "sku_id", 128), required(body, "sku_name", 256),
        required(body, "sku_type", 64), required(body, "entitlement_type", 128),
        phoneV5Facts, prices, mappings);
  }

  /**
   * Accepts only catalog "billing_membership_catalog_v5", pool "phone_ai_points" and a 30-day
   * period; credits must be non-negative, and both amounts must match the decimal pattern.
   */
  private CommerceModels.PhoneV5SkuFacts parsePhoneV5SkuFacts(String body) {
    exact(body, "catalog_version", "credit_pool_code", "credits", "period_seconds",
        "standard_price_amount", "sale_price_amount");
    String catalogVersion = required(body, "catalog_version", 64);
    String creditPoolCode = required(body, "credit_pool_code", 64);
    long periodSeconds = nonNegative(body, "period_seconds");
    if (!"billing_membership_catalog_v5".equals(catalogVersion)
        || !"phone_ai_points".equals(creditPoolCode)
        || periodSeconds != PHONE_PERIOD_SECONDS) {
      throw invalidResponse();
    }
    return new CommerceModels.PhoneV5SkuFacts(catalogVersion, creditPoolCode,
        nonNegative(body, "credits"), periodSeconds,
        amount(body, "standard_price_amount"), amount(body, "sale_price_amount"));
  }

  /**
   * The key check allows idempotent beside order. The ordering of the following expression
   * matters.
   */
  private CommerceModels.OrderResult parseOrderResult(String body) {
    allowed(body, new String[] {"order"}, new String[] {"idempotent"});
    // The short-circuit means requiredBoolean runs only when the key exists, so an absent
    // idempotent means false and a present non-boolean one fails.
    boolean idempotent = PlatformJson.objectKeys(body).contains("idempotent")
        && PlatformJson.requiredBoolean(body, "idempotent");
    return new CommerceModels.OrderResult(
        parseOrder(PlatformJson.requiredObject(body, "order")), idempotent);
  }

  /**
   * price_id, purchase_mode and created_at must be present but are not copied. The optional
   * paid_at and expired_at may appear and are ignored.
   */
  private CommerceModels.Order parseOrder(String body) {
    allowed(body, new String[] {
        "order_id", "product_id", "sku_id", "amount", "currency", "price_id",
        "price_kind", "purchase_mode", "status", "created_at"
    }, new String[] {"membership_tier", "paid_at", "expired_at"});
    return new CommerceModels.Order(required(body, "order_id", 128), productId(body),
        required(body, "sku_id", 128), amount(body, "amount"), required(body, "currency", 3),
        required(body, "price_kind", 64), required(body, "status", 32));
  }

  /**
   * status and idempotent are required. order and payment are optional nested objects, parsed only
   * when present.
   */
  private CommerceModels.Verification parseVerification(String body) {
    allowed(body, new String[] {"status", "idempotent"}, new String[] {"order", "payment"});
    String orderJson = PlatformJson.objectField(body, "order");
    String paymentJson = PlatformJson.objectField(body, "payment");
    return new CommerceModels.Verification(required(body, "status", 64),
        PlatformJson.requiredBoolean(body, "idempotent"),
        orderJson == null ? null : parseOrder(orderJson),
        paymentJson == null ? null : parsePayment(paymentJson));
  }

  /**
   * The channel must be one of the three payment channels; created_at must be present but is not
   * copied, and paid_at is optional.
   */
  private CommerceModels.Payment parsePayment(String body) {
    allowed(body, new String[] {
        "payment_id", "order_id", "channel", "amount", "currency", "status", "created_at"
    }, new String[] {"paid_at"});
    return new CommerceModels.Payment(required(body, "payment_id", 128),
        required(body, "order_id", 128), payChannel(body, "channel"),
        amount(body, "amount"), required(body, "currency", 3), required(body, "status", 32));
  }

  /**
   * current and next must both be present as keys but may be JSON null. A non-object, non-null
   * value makes nullableObject throw.
   */
  private CommerceModels.Subscription parseSubscription(String body) {
    exact(body, "product_id", "status", "current", "next");
    String currentJson = nullableObject(body, "current");
    String nextJson = nullableObject(body, "next");
    CommerceModels.SubscriptionPeriod current = null;
    CommerceModels.SubscriptionNext next = null;
    if (currentJson != null) {
      exact(currentJson, "sku_id", "membership_tier", "period_start", "period_end",
          "auto_renew_status");
      current = new CommerceModels.SubscriptionPeriod(
          membershipSku(currentJson, "sku_id"), membershipTier(currentJson, "membership_tier"),
          required(currentJson, "period_start", 64), required(currentJson, "period_end", 64),
          PlatformJson.requiredBoolean(currentJson, "auto_renew_status"));
    }
    if (nextJson != null) {
      exact(nextJson, "sku_id", "renewal_at");
      next = new CommerceModels.SubscriptionNext(
          continuousSku(nextJson, "sku_id"), required(nextJson, "renewal_at", 64));
    }
    // Status must be one of six values: none, active, cancel_pending, canceled, expired or
    // revoked.
    return new CommerceModels.Subscription(productId(body), responseOneOf(
        required(body, "status", 32), "subscription status", "none", "active",
        "cancel_pending", "canceled", "expired", "revoked"), current, next);
  }

  /**
   * Every key is mandatory, even renewal, which may still be JSON null. A quote with an extra or
   * missing top-level key is rejected outright.
   */
  private CommerceModels.MembershipQuote parseMembershipQuote(String body) {
    exact(
        body,
        "product_id",
        "quote_id",
        "quote_expires_at",
        "target_sku_id",
        "price_version",
        "target_price_kind",
        "target_discount_lineage",
        "first_purchase_eligible",
        "first_purchase_price_kind",
        "operation",
        "charge_now",
        "renewal",
        "effect");
    // charge_now must be an object with exactly five keys, and its currency must be "CNY".
    String charge = PlatformJson.requiredObject(body, "charge_now");
    exact(charge, "amount", "currency", "reason", "price_kind", "discount_lineage");
    String effect = PlatformJson.requiredObject(body, "effect");
    exact(effect, "membership_tier", "inventory_delta_days", "effective_at", "projected_membership_expires_at");
    // A null renewal leaves renewalValue null. Otherwise it needs exactly six keys, with
    // next_charge_at allowed to be null.
    String renewal = nullableObject(body, "renewal");
    CommerceModels.MembershipRenewal renewalValue = null;
    if (renewal != null) {
      exact(renewal, "sku_id", "amount", "currency", "next_charge_at", "status", "price_kind");
      renewalValue = new CommerceModels.MembershipRenewal(required(renewal, "sku_id", 128),
          amount(renewal, "amount"), exactValue(renewal, "currency", "CNY"),
          nullableString(renewal, "next_charge_at", 64),
          responseOneOf(required(renewal, "status", 32), "renewal status", "pending_activation", "active",
              "payment_retry"),
          commercePriceKind(renewal, "price_kind"));
    }
    // The operation must be one of the five listed values, and the charge reason one of four. The
    // effect's inventory_delta_days is a non-negative long.
    return new CommerceModels.MembershipQuote(productId(body), required(body, "quote_id", 128),
        required(body, "quote_expires_at", 64), required(body, "target_sku_id", 128),
        required(body, "price_version", 128), commercePriceKind(body, "target_price_kind"),
        parseDiscountLineage(body, "target_discount_lineage"),
        PlatformJson.requiredBoolean(body, "first_purchase_eligible"),
        commercePriceKind(body, "first_purchase_price_kind"),
        responseOneOf(required(body, "operation", 64), "membership operation",
            "purchase_month_pass", "start_auto_renewal", "upgrade_auto_renewal",
            "downgrade_auto_renewal", "gift_purchase"),
        new CommerceModels.MembershipCharge(amount(charge, "amount"), exactValue(charge, "currency", "CNY"),
            responseOneOf(required(charge, "reason", 64), "charge reason", "full_price", "prorated_upgrade",
                "scheduled_after_inventory", "no_charge"),
            commercePriceKind(charge, "price_kind"),
            parseDiscountLineage(charge, "discount_lineage")), renewalValue,
        new CommerceModels.MembershipEffect(membershipTier(effect, "membership_tier"),
            nonNegative(effect, "inventory_delta_days"), required(effect, "effective_at", 64),
            nullableString(effect, "projected_membership_expires_at", 64)));
  }

  /**
   * active_tier and overall_membership_expires_at may be null. auto_renewal may be null, or an
   * object with exactly five keys and currency "CNY".
   */
  private CommerceModels.MembershipSnapshot parseMembershipSnapshot(String body) {
    exact(body, "product_id", "active_tier", "overall_membership_expires_at", "auto_renewal");
    String renewal = nullableObject(body, "auto_renewal");
    CommerceModels.MembershipAutoRenewal autoRenewal = null;
    if (renewal != null) {
      exact(renewal, "status", "sku_id", "next_charge_at", "amount", "currency");
      autoRenewal = new CommerceModels.MembershipAutoRenewal(
          responseOneOf(required(renewal, "status", 32), "auto renewal status",
              "pending_activation", "active", "cancel_pending", "cancelled",
              "payment_retry"),
          required(renewal, "sku_id", 128),
          nullableString(renewal, "next_charge_at", 64), amount(renewal, "amount"),
          exactValue(renewal, "currency", "CNY"));
    }
    return new CommerceModels.MembershipSnapshot(productId(body),
        nullableMembershipTier(body, "active_tier"),
        nullableString(body, "overall_membership_expires_at", 64), autoRenewal);
  }

  /**
   * Phone wallet shape. All ten top-level keys are required, the pool code must be
   * "phone_ai_points", and updated_at must parse as an Instant.
   */
  private CommerceModels.WalletSummary parseWallet(String body) {
    exact(body, "product_id", "credit_pool_code", "membership", "buckets",
        "allocated_credits", "available_credits", "reserved_credits",
        "low_balance_threshold_percent", "low_balance", "updated_at");
    String membershipJson = PlatformJson.requiredObject(body, "membership");
    // The tier may be null. effective_end may be null, but otherwise it must be a parseable
    // instant.
    exact(membershipJson, "membership_tier", "effective_end");
    CommerceModels.WalletMembership membership = new CommerceModels.WalletMembership(
        nullableMembershipTier(membershipJson, "membership_tier"),
        nullableIsoString(membershipJson, "effective_end"));

    String bucketsJson = PlatformJson.requiredObject(body, "buckets");
    // Exactly four buckets. Three are permanent and must have a null expires_at;
    // subscription_shared has a nullable period_end instead.
    exact(bucketsJson, "gift_llm", "gift_meeting", "subscription_shared", "topup_shared");
    CommerceModels.WalletBuckets buckets = new CommerceModels.WalletBuckets(
        parsePermanentBucket(PlatformJson.requiredObject(bucketsJson, "gift_llm")),
        parsePermanentBucket(PlatformJson.requiredObject(bucketsJson, "gift_meeting")),
        parseSubscriptionBucket(
            PlatformJson.requiredObject(bucketsJson, "subscription_shared")),
        parsePermanentBucket(PlatformJson.requiredObject(bucketsJson, "topup_shared")));
    return new CommerceModels.WalletSummary(
        productId(body), exactValue(body, "credit_pool_code", "phone_ai_points"), membership, buckets,
        nonNegative(body, "allocated_credits"), nonNegative(body, "available_credits"),
        nonNegative(body, "reserved_credits"),
        thresholdPercent(body, "low_balance_threshold_percent"),
        PlatformJson.requiredBoolean(body, "low_balance"),
        isoString(body, "updated_at"));
  }

  /**
   * Lingban wallet shape. product_id must equal "lingban", the same value the lingbanWallet gate
   * required of the config, and the pool code must be "lingban_credits".
   */
  private CommerceModels.LingbanWalletSummary parseLingbanWallet(String body) {
    exact(
        body,
        "product_id",
        "credit_pool_code",
        "daily_allowance",
        "low_balance_threshold_percent",
        "low_balance",
        "updated_at");
    String allowanceJson = PlatformJson.requiredObject(body, "daily_allowance");
    // resets_at may be null; otherwise it must be an ISO instant.
    exact(allowanceJson, "allocated_credits", "available_credits", "reserved_credits", "resets_at");
    CommerceModels.LingbanDailyAllowance dailyAllowance =
        new CommerceModels.LingbanDailyAllowance(
            nonNegative(allowanceJson, "allocated_credits"),
            nonNegative(allowanceJson, "available_credits"),
            nonNegative(allowanceJson, "reserved_credits"),
            nullableIsoString(allowanceJson, "resets_at"));
    return new CommerceModels.LingbanWalletSummary(
        exactValue(body, "product_id", "lingban"),
        exactValue(body, "credit_pool_code", "lingban_credits"),
        dailyAllowance,
        thresholdPercent(body, "low_balance_threshold_percent"),
        PlatformJson.requiredBoolean(body, "low_balance"),
        isoString(body, "updated_at"));
  }

  /**
   * expires_at must be present and JSON null. Any non-null value, even a valid instant, is
   * rejected, and the model always gets null.
   */
  private CommerceModels.WalletBucket parsePermanentBucket(String body) {
    exact(body, "available_credits", "reserved_credits", "expires_at");
    if (!PlatformJson.isNullField(body, "expires_at")) throw invalidResponse();
    return new CommerceModels.WalletBucket(
        nonNegative(body, "available_credits"), nonNegative(body, "reserved_credits"), null);
  }

  /**
   * Unlike permanent buckets, period_end here may be null or an instant.
   */
  private CommerceModels.WalletBucket parseSubscriptionBucket(String body) {
    exact(body, "available_credits", "reserved_credits", "period_end");
    return new CommerceModels.WalletBucket(
        nonNegative(body, "available_credits"), nonNegative(body, "reserved_credits"),
        nullableIsoString(body, "period_end"));
  }

  /**
   * retention_days is tied to the type: 180 for consumption and 365 for recharge. A recharge page
   * reporting 180 is rejected.
   */
  private CommerceModels.WalletHistoryPage parseWalletHistory(String body) {
    exact(body, "history_type", "retention_days", "page_size", "items", "next_page_token");
    String historyType = responseOneOf(required(body, "history_type", 32),
        "history type", "consumption", "recharge");
    long retentionDays = nonNegative(body, "retention_days");
    if (retentionDays != ("consumption".equals(historyType) ? 180L : 365L)) {
      throw invalidResponse();
    }
    long pageSize = nonNegative(body, "page_size");
    // The page size must lie in 1..100 before walkHistory compares it with the requested size.
    if (pageSize < 1 || pageSize > 100) throw invalidResponse();
    List<CommerceModels.WalletHistoryItem> items = new ArrayList<>();
    // At most 100 items, each checked against the page's history type.
    for (String item : objects(body, "items", 100)) {
      items.add(parseWalletHistoryItem(item, historyType));
    }
    return new CommerceModels.WalletHistoryPage(historyType, retentionDays, pageSize, items,
        nullableString(body, "next_page_token", 512));
  }

  /**
   * Each item must repeat the page's history type. delta_credits is read with requiredLong and,
   * unlike the source breakdown counts, may be negative.
   */
  private CommerceModels.WalletHistoryItem parseWalletHistoryItem(
      String body, String expectedHistoryType) {
    exact(body, "ledger_id", "history_type", "occurred_at",
        "delta_credits", "reason_code", "capability", "app_id", "source_breakdown", "trace");
    String historyType = responseOneOf(required(body, "history_type", 32),
        "history type", "consumption", "recharge");
    if (!expectedHistoryType.equals(historyType)) throw invalidResponse();
    String breakdownJson = PlatformJson.requiredObject(body, "source_breakdown");
    exact(breakdownJson, "gift_llm", "gift_meeting", "subscription_shared", "topup_shared");
    CommerceModels.WalletSourceBreakdown breakdown = new CommerceModels.WalletSourceBreakdown(
        nonNegative(breakdownJson, "gift_llm"), nonNegative(breakdownJson, "gift_meeting"),
        nonNegative(breakdownJson, "subscription_shared"),
        nonNegative(breakdownJson, "topup_shared"));
    String traceJson = PlatformJson.requiredObject(body, "trace");
    // The trace object must have exactly request_id and trace_id, each nullable.
    exact(traceJson, "request_id", "trace_id");
    return new CommerceModels.WalletHistoryItem(
        required(body, "ledger_id", 128), historyType,
        required(body, "occurred_at", 64), PlatformJson.requiredLong(body, "delta_credits"),
        required(body, "reason_code", 128), nullableString(body, "capability", 128),
        nullableString(body, "app_id", 128), breakdown,
        nullableString(traceJson, "request_id", 128),
        nullableString(traceJson, "trace_id", 128));
  }

  /**
   * Plain overload for reads and key-less calls; it builds fresh headers for the action.
   */
  private PlatformResponse execute(
      String method, String path, String action, String body, int expected) {
    return execute(method, path, headers(action), body, expected);
  }

  /**
   * Adds the caller's key as the Idempotency-Key header, the same string the body carries as
   * idempotency_key.
   */
  private PlatformResponse executeWithIdempotency(
      String method, String path, String action, String body, String key, int expected) {
    Map<String, String> headers = headers(action);
    headers.put("Idempotency-Key", key);
    return execute(method, path, headers, body, expected);
  }

  /**
   * Resolves the path through the config and accepts only the one expected code. For example, a
   * 200 on an order create that expects 201 goes through safeError even though it is a success
   * code.
   */
  private PlatformResponse execute(
      String method, String path, Map<String, String> headers, String body, int expected) {
    PlatformResponse response = http.execute(new PlatformRequest(
        method, config.resolveBffPath(path), headers, body));
    if (response.statusCode() != expected) throw safeError(response);
    return response;
  }

  /**
   * Built per call with a newly requested access token and the attestation provider, tagged with
   * the action name.
   */
  private Map<String, String> headers(String action) {
    return PlatformRequestHeaders.authenticatedJson(config, tokens.accessToken(), attestation, action);
  }

  /**
   * Rejects the "phone" product and any client id not ending in "-ios". For example, "app-ios" on
   * lingban passes, but "app-android" fails.
   */
  private void requireAppleClient() {
    if ("phone".equals(config.productId()) || !config.clientId().endsWith("-ios")) {
      throw new IllegalStateException("Apple IAP operations require a non-Phone iOS client binding");
    }
  }

  /**
   * The product id is encoded as one path segment; for product "lingban" this gives
   * "/mobile/v1/products/lingban/commerce".
   */
  private String basePath() {
    return "/mobile/v1/products/" + PlatformUrlEncoding.pathSegment(config.productId()) + "/commerce";
  }

  /**
   * Rejects a reply whose product_id is not the configured one, so a response for another product
   * is never accepted.
   */
  private String productId(String body) {
    String productId = required(body, "product_id", 128);
    if (!config.productId().equals(productId)) throw invalidResponse();
    return productId;
  }

  /**
   * Shared body for verify and restore. Only the first field name varies, and each value is
   * escaped.
   */
  private static String appleBody(
      String field, String value, String appAccountToken, String key) {
    return "{\"" + field + "\":\"" + esc(value) + "\","
        + "\"app_account_token\":\"" + esc(appAccountToken) + "\","
        + "\"idempotency_key\":\"" + esc(key) + "\"}";
  }

  /**
   * Tries to read a strict error envelope: exactly code and message, with optional request_id and
   * trace_id defaulting to "". Any RuntimeException during parsing falls back to a generic code,
   * such as "COMMERCE_HTTP_404" for status 404.
   */
  private static PlatformSdkException safeError(PlatformResponse response) {
    try {
      allowed(response.body(), new String[] {"error"}, new String[] {"request_id", "trace_id"});
      String error = PlatformJson.requiredObject(response.body(), "error");
      exact(error, "code", "message");
      return new PlatformSdkException(response.statusCode(), required(error, "code", 128),
          required(error, "message", 512), nullableString(response.body(), "request_id", 128, ""),
          nullableString(response.body(), "trace_id", 128, ""));
    } catch (RuntimeException ignored) {
      return new PlatformSdkException(response.statusCode(), "COMMERCE_HTTP_" + response.statusCode(),
          "Commerce request failed", "", "");
    }
  }

  /**
   * Accepts only apple_iap, wechat or alipay; anything else is an invalid response.
   */
  private static String payChannel(String body, String field) {
    return responseOneOf(required(body, field, 32), "payment channel",
        "apple_iap", "wechat", "alipay");
  }

  /**
   * Accepts only standard or first_purchase.
   */
  private static String commercePriceKind(String body, String field) {
    return responseOneOf(required(body, field, 32), "commerce price kind",
        "standard", "first_purchase");
  }

  /**
   * JSON null gives null. Otherwise the field must be an object holding exactly the two fixed
   * values, and the result is rebuilt from constants rather than from the parsed strings.
   */
  private static CommerceModels.DiscountLineage parseDiscountLineage(
      String body, String field) {
    if (PlatformJson.isNullField(body, field)) return null;
    String lineage = PlatformJson.objectField(body, field);
    if (lineage == null) throw invalidResponse();
    exact(lineage, "kind", "eligibility");
    if (!"first_purchase".equals(required(lineage, "kind", 32))
        || !"no_successful_lingban_membership_purchase".equals(
        required(lineage, "eligibility", 128))) {
      throw invalidResponse();
    }
    return new CommerceModels.DiscountLineage(
        "first_purchase", "no_successful_lingban_membership_purchase");
  }

  /**
   * Checks the channel against the three names. The phone product is then refused apple_iap, so it
   * is limited to wechat or alipay.
   */
  private String orderChannel(String value) {
    String channel = oneOf(value, "channel", "apple_iap", "wechat", "alipay");
    if ("phone".equals(config.productId()) && "apple_iap".equals(channel)) {
      throw new IllegalArgumentException(
          "Phone Android commerce allows only WeChat or Alipay");
    }
    return channel;
  }

  /**
   * Adds one rule to orderChannel: apple_iap also needs a client id ending in "-ios".
   */
  private String membershipPaymentChannel(String value) {
    String channel = orderChannel(value);
    if ("apple_iap".equals(channel) && !config.clientId().endsWith("-ios")) {
      throw new IllegalArgumentException(
          "Membership Apple IAP requires a canonical iOS client binding");
    }
    return channel;
  }

  /**
   * Gate for gift operations; a non-lingban product gets IllegalArgumentException.
   */
  private void requireLingbanProduct() {
    if (!"lingban".equals(config.productId())) {
      throw new IllegalArgumentException("Membership gifting is available only for Lingban");
    }
  }

  /**
   * Wallet gate; a non-phone product gets IllegalStateException.
   */
  private void requirePhoneProduct() {
    if (!"phone".equals(config.productId())) {
      throw new IllegalStateException("Phone wallet requires a phone CommerceClient");
    }
  }

  private void requireLingbanProductForWallet() {
    if (!"lingban".equals(config.productId())) {
      throw new IllegalStateException("Lingban wallet requires a Lingban CommerceClient");
    }
  }

  /**
   * Checks length first, so null or empty fails with the targetSkuId message before the SKU
   * comparison runs.
   */
  private static String lingbanGiftMonthPassSku(String value) {
    String target = bounded(value, "targetSkuId", 1, 128);
    if (!"LINGBAN_STANDARD_MONTH_PASS".equals(target)
        && !"LINGBAN_PRO_MONTH_PASS".equals(target)) {
      throw new IllegalArgumentException(
          "Lingban membership gifts support only Standard or Pro month passes");
    }
    return target;
  }

  /**
   * Thin wrappers that only bound the length to 128 and add no value checks.
   */
  private static String membershipSku(String body, String field) {
    return required(body, field, 128);
  }

  private static String continuousSku(String body, String field) {
    return required(body, field, 128);
  }

  private static String membershipTier(String body, String field) {
    return required(body, field, 128);
  }

  private static String nullableMembershipTier(String body, String field) {
    return nullableString(body, field, 128);
  }

  /**
   * Accepts only the two known pool codes.
   */
  private static String creditPoolCode(String body, String field) {
    return responseOneOf(required(body, field, 64), "credit pool code",
        "phone_ai_points", "lingban_credits");
  }

  /**
   * JSON null gives null. Any other value must be a string within 1..max characters.
   */
  private static String nullableString(String body, String field, int max) {
    if (PlatformJson.isNullField(body, field)) return null;
    return required(body, field, max);
  }

  /**
   * Unlike the three-argument form, a missing key also gives the fallback; safeError uses it for
   * the optional ids.
   */
  private static String nullableString(
      String body, String field, int max, String fallback) {
    if (!PlatformJson.objectKeys(body).contains(field) || PlatformJson.isNullField(body, field)) {
      return fallback;
    }
    return required(body, field, max);
  }

  /**
   * JSON null gives null; a present non-object value is an invalid response.
   */
  private static String nullableObject(String body, String field) {
    if (PlatformJson.isNullField(body, field)) return null;
    String nested = PlatformJson.objectField(body, field);
    if (nested == null) throw invalidResponse();
    return nested;
  }

  /**
   * Up to twelve integer digits with an optional one to four decimal places. "19.9" passes, but
   * "-1", "1e3", ".5" and "1.23456" are rejected.
   */
  private static String amount(String body, String field) {
    String value = required(body, field, 32);
    if (!value.matches("\\d{1,12}(?:\\.\\d{1,4})?")) throw invalidResponse();
    return value;
  }

  /**
   * Rejects any negative long.
   */
  private static long nonNegative(String body, String field) {
    long value = PlatformJson.requiredLong(body, field);
    if (value < 0) throw invalidResponse();
    return value;
  }

  /**
   * Must lie in 1..100, so 0 is rejected.
   */
  private static long thresholdPercent(String body, String field) {
    long value = PlatformJson.requiredLong(body, field);
    if (value < 1 || value > 100) throw invalidResponse();
    return value;
  }

  /**
   * Checks the value with Instant.parse but returns the original string unchanged.
   */
  private static String isoString(String body, String field) {
    String value = required(body, field, 64);
    try {
      Instant.parse(value);
      return value;
    } catch (DateTimeParseException ignored) {
      throw invalidResponse();
    }
  }

  private static String nullableIsoString(String body, String field) {
    if (PlatformJson.isNullField(body, field)) return null;
    return isoString(body, field);
  }

  /**
   * The length bound is at least 32, so an expected value longer than 32 characters can still
   * pass.
   */
  private static String exactValue(String body, String field, String expected) {
    String value = required(body, field, Math.max(32, expected.length()));
    if (!expected.equals(value)) throw invalidResponse();
    return value;
  }

  /**
   * A non-string field fails in requiredString. A string that fails bounded throws
   * IllegalArgumentException, not the 502 invalid-response exception.
   */
  private static String required(String body, String field, int max) {
    return bounded(PlatformJson.requiredString(body, field), field, 1, max);
  }

  /**
   * Keys must be 8 to 128 characters with no CR or LF.
   */
  private static String idempotencyKey(String value) {
    return bounded(value, "idempotencyKey", 8, 128);
  }

  /**
   * The key count must match and each expected key must be present, so an extra or missing key
   * both fail.
   */
  private static void exact(String body, String... expected) {
    List<String> keys = PlatformJson.objectKeys(body);
    if (keys.size() != expected.length) throw invalidResponse();
    for (String one : expected) if (!keys.contains(one)) throw invalidResponse();
  }

  /**
   * Every required key must be present, and every key found must be either required or optional.
   */
  private static void allowed(String body, String[] required, String[] optional) {
    List<String> keys = PlatformJson.objectKeys(body);
    for (String one : required) if (!keys.contains(one)) throw invalidResponse();
    for (String one : keys) {
      boolean known = false;
      for (String requiredName : required) known = known || requiredName.equals(one);
      for (String optionalName : optional) known = known || optionalName.equals(one);
      if (!known) throw invalidResponse();
    }
  }

  /**
   * Rejects an array longer than max. The elements are returned as raw object strings for the
   * caller to parse.
   */
  private static List<String> objects(String body, String field, int max) {
    List<String> values = PlatformJson.objectArray(body, field);
    if (values.size() > max) throw invalidResponse();
    return values;
  }

  /**
   * Rejects null, a length outside min..max, and any CR or LF. The error names the field but not
   * the value.
   */
  private static String bounded(String value, String name, int min, int max) {
    if (value == null || value.length() < min || value.length() > max
        || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
      throw new IllegalArgumentException(name + " is invalid");
    }
    return value;
  }

  /**
   * For caller input: no match throws IllegalArgumentException. The response variant below throws
   * the invalid-response exception instead.
   */
  private static String oneOf(String value, String name, String... values) {
    for (String one : values) if (one.equals(value)) return value;
    throw new IllegalArgumentException(name + " is invalid");
  }

  private static String responseOneOf(String value, String name, String... values) {
    for (String one : values) if (one.equals(value)) return value;
    throw invalidResponse();
  }

  /**
   * Every caller-supplied string placed in a hand-built body goes through this.
   */
  private static String esc(String value) {
    return PlatformJson.escape(value);
  }

  /**
   * Returns a new exception instead of throwing it, so callers write "throw invalidResponse()".
   */
  private static PlatformSdkException invalidResponse() {
    return new PlatformSdkException(502, "INVALID_BILLING_RESPONSE",
        "Billing response is invalid", "", "");
  }
}
