/*
 * Runs the commerce client against a billing double that keeps orders in a map, so a later payment
 * preparation can find an order created earlier. Each call carries a bearer token, and an
 * attestation token from a provider that echoes the operation name. Invalid channels, unsupported
 * history types and missing attestation are refused before any request is made. Server error
 * bodies map to the exception's code and request id, and a catalog for another product is refused
 * as an invalid response.
 */
package com.platform.sdk.commerce;

import static com.platform.sdk.TestHttp.field;
import static com.platform.sdk.TestHttp.json;
import static com.platform.sdk.TestHttp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Commerce jobs of a phone app with its own attestation provider, against a billing double. */
public class CommerceClientTest {
  private static final String BASE = "/mobile/v1/products/phone/commerce";

  private final PlatformSdkConfig config =
      TestHttp.config("phone", "phone-android", "phone-account-android");
  /** The server's orders: sku by order id. */
  private final Map<String, String> orders = new HashMap<>();
  /**
   * The catalog echoes the requested country into its price. Wallet history echoes the history
   * type and page size, with a retention of 365 days for recharge and 180 otherwise.
   */
  private final TestHttp http = new TestHttp()
      .on("GET", BASE + "/catalog", r -> json(200, "{'product_id':'phone','products':[{"
          + "'sku_id':'PHONE_PRO_MONTH','sku_name':'Pro','sku_type':'membership',"
          + "'billing_period':'month','entitlement_type':'membership','prices':[{"
          + "'price_id':'price-1','channel':'alipay','country_region':'%s','currency':'CNY',"
          + "'price_amount':'30.00','price_kind':'standard','price_version':'v1',"
          + "'price_stage':'live','discount_lineage':null}],'channel_mappings':[]}]}",
          query(r, "country_region")))
      .on("POST", BASE + "/orders", r -> {
        // The id counts from the map size before the put, so the first order is order-1. After the
        // put, the size already includes it, which makes the next line name the same id.
        orders.put("order-" + (orders.size() + 1), field(r, "sku_id"));
        return json(201, "{'order':%s}", order("order-" + orders.size()));
      })
      .on("POST", BASE + "/payments:prepare", this::prepare)
      .on("GET", BASE + "/wallet/history", r -> json(200, "{'history_type':'%1$s',"
          + "'retention_days':%2$d,'page_size':%3$s,'next_page_token':null,'items':[{"
          + "'ledger_id':'l-1','history_type':'%1$s','occurred_at':'2025-01-01T00:00:00Z',"
          + "'delta_credits':100,'reason_code':'topup','capability':null,'app_id':null,"
          + "'source_breakdown':{'gift_llm':0,'gift_meeting':0,'subscription_shared':0,"
          + "'topup_shared':100},'trace':{'request_id':'req-1','trace_id':null}}]}",
          query(r, "history_type"), "recharge".equals(query(r, "history_type")) ? 365 : 180,
          query(r, "page_size")));
  /**
   * Attestation tokens read "attest:" plus the operation, so tests can tell which operation was
   * attested.
   */
  private final CommerceClient client = new CommerceClient(
      config, http, () -> "access-1", request -> "attest:" + request.operation());

  @Test
  public void ordersACatalogSkuAndPreparesItsAlipayPayment() {
    // The catalog is fetched for CN, and the double echoes that region into the first price.
    CommerceModels.Product product = client.catalog("CN").products().get(0);
    assertEquals("CN", product.prices().get(0).countryRegion());

    CommerceModels.Order order =
        client.createOrder(product.skuId(), "alipay", "CN", "idem-order-1").order();
    assertEquals("PHONE_PRO_MONTH", order.skuId());
    // The caller's idempotency key is sent as a header on the order request.
    assertEquals("idem-order-1", http.last().headers().get("Idempotency-Key"));
    assertEquals("attest:commerce.order.create",
        http.last().headers().get("X-Platform-App-Attestation"));

    CommerceModels.PaymentPreparation payment =
        client.prepareAlipayPayment(order.orderId(), "idem-pay-1");
    assertEquals(order.orderId(), payment.payment().orderId());
    // The double builds the order string around the order id, so this confirms that the prepared
    // payment refers to the created order.
    assertTrue(payment.alipayOrderString().contains(order.orderId()));
  }

  @Test
  public void readsWalletHistoryOfTheAskedType() {
    CommerceModels.WalletHistoryPage page = client.walletHistory("recharge", 20, null);
    assertEquals(365, page.retentionDays());
    assertEquals(100, page.items().get(0).deltaCredits());
    assertNull(page.nextPageToken());
    // Drops the seven-character "Bearer " prefix to leave the raw token.
    assertEquals("access-1", http.last().headers().get("Authorization").substring(7));
  }

  @Test
  public void refusesUnattestedOrBadCallsAndMapsServerErrors() {
    assertThrows(IllegalStateException.class, () -> new CommerceClient(
        config, http, () -> "access-1", PlatformAppAttestationProvider.NONE).catalog("CN"));
    // apple_iap is refused as a channel for this call before any request is made.
    assertThrows(IllegalArgumentException.class,
        () -> client.createOrder("PHONE_PRO_MONTH", "apple_iap", "CN", "idem-order-2"));
    assertThrows(IllegalArgumentException.class, () -> client.walletHistory("refund", 20, null));
    // All three refusals above happen before any HTTP request.
    assertEquals(0, http.requests.size());

    // The error code and request id from the 409 body are carried onto the exception.
    http.on("POST", BASE + "/orders", r -> json(409, "{'error':{'code':'ORDER_CONFLICT',"
        + "'message':'busy'},'request_id':'req-9'}"));
    PlatformSdkException conflict = assertThrows(PlatformSdkException.class,
        () -> client.createOrder("PHONE_PRO_MONTH", "alipay", "CN", "idem-order-3"));
    assertEquals("ORDER_CONFLICT", conflict.code());
    assertEquals("req-9", conflict.requestId());
    // A reply naming another product is refused as an invalid billing response even though its
    // status is 200.
    http.on("GET", BASE + "/catalog", r -> json(200, "{'product_id':'lingban','products':[]}"));
    assertEquals("INVALID_BILLING_RESPONSE",
        assertThrows(PlatformSdkException.class, () -> client.catalog("CN")).code());
  }

  /**
   * Answers 404 for an order id the double never created. A known order gets a pending payment
   * whose order string embeds that id.
   */
  private PlatformResponse prepare(PlatformRequest request) {
    String orderId = field(request, "order_id");
    if (!orders.containsKey(orderId)) return json(404, "{}");
    return json(200, "{'payment':{'payment_id':'pay-1','order_id':'%s','channel':'%s',"
        + "'amount':'30.00','currency':'CNY','status':'pending','created_at':'2025-01-01T00:00:00Z'},"
        + "'idempotent':false,'alipay_order_string':'app_id=2021&biz_content=%s&sign=%s'}",
        orderId, field(request, "channel"), orderId, "s".repeat(40));
  }

  /**
   * Reads the sku from the orders map, so the order id must be put there first.
   */
  private String order(String orderId) {
    return String.format("{'order_id':'%s','product_id':'phone','sku_id':'%s','amount':'30.00',"
        + "'currency':'CNY','price_id':'price-1','price_kind':'standard','purchase_mode':'one_time',"
        + "'status':'created','created_at':'2025-01-01T00:00:00Z'}", orderId, orders.get(orderId));
  }
}
