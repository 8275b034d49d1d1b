/*
 * Drives the Lingban facade's account and membership gift calls against a platform double whose
 * OTP check accepts a code equal to the phone's last six digits, for a challenge id of "ch-" plus
 * that phone. Login returns tokens that logout must echo back in its header and body to be
 * revoked. A gift purchase first gets a quote, and the double returns the month pass sku only for
 * the quote issued for relation-1. A wrong code maps to a coded HTTP 400 exception, and a
 * continuous sku cannot be quoted as a gift.
 */
package com.platform.sdk.lingban;

import static com.platform.sdk.TestHttp.field;
import static com.platform.sdk.TestHttp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.TestHttp;
import com.platform.sdk.auth.NativeAcceptedConsent;
import com.platform.sdk.auth.NativeAccountAuthResult;
import com.platform.sdk.auth.NativeAccountEndpointContext;
import com.platform.sdk.commerce.CommerceModels;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The Lingban facade's account and membership gift wrappers, against a platform double. */
public class LingbanProductClientTest {
  private static final String PHONE = "+8613800138000";
  private static final String GIFTS = "/mobile/v1/products/lingban/commerce/membership/gifts";

  private final PlatformSdkConfig config =
      TestHttp.config("lingban", "lingban-android", "lingban-android");
  /** The double's code for a challenge is its phone's last six digits. */
  private final TestHttp http = new TestHttp()
      .on("POST", "/v1/auth/otp/send", r -> json(200, "{'challenge_id':'ch-%s',"
          + "'delivery_channel':'sms','expires_in':300,'phone_masked':'***'}", field(r, "phone")))
      .on("POST", "/v1/auth/otp/verify", this::session)
      .on("POST", "/v1/auth/password/reset", r -> codeMatches(r)
          ? json(200, "{'reset':true}") : json(400, "{}"))
      .on("POST", "/v1/auth/logout", r -> json(200, "{'revoked':%s,'scope':'endpoint',"
          + "'revoked_count':1}", "Bearer access-1".equals(r.headers().get("Authorization"))
          && "refresh-1".equals(field(r, "refresh_token"))))
      .on("POST", GIFTS + ":quote", r -> json(200, "{'product_id':'lingban',"
          + "'quote_id':'quote-%s','quote_expires_at':'t','target_sku_id':'%s','price_version':'v1',"
          + "'target_price_kind':'standard','target_discount_lineage':null,"
          + "'first_purchase_eligible':false,'first_purchase_price_kind':'standard',"
          + "'operation':'gift_purchase','charge_now':{'amount':'30.00','currency':'CNY',"
          + "'reason':'full_price','price_kind':'standard','discount_lineage':null},'renewal':null,"
          + "'effect':{'membership_tier':'standard','inventory_delta_days':30,'effective_at':'t',"
          + "'projected_membership_expires_at':null}}", field(r, "relation_id"),
          field(r, "target_sku_id")))
      .on("POST", GIFTS, r -> json(201, "{'order':{'order_id':'order-1','product_id':'lingban',"
          + "'sku_id':'%s','amount':'30.00','currency':'CNY','price_id':'p-1','price_kind':"
          + "'standard','purchase_mode':'gift','status':'created','created_at':'t'}}",
          field(r, "quote_id").equals("quote-relation-1")
              ? LingbanProductClient.PRO_MONTH_PASS : "unknown"));
  /**
   * The token source is a lambda that returns another lambda, and the inner one yields access-1.
   */
  private final LingbanProductClient lingban = new LingbanProductClient(
      config, http, () -> () -> "access-1", r -> "attest:" + r.operation());
  private final NativeAccountEndpointContext context =
      NativeAccountEndpointContext.builder(config, "mobile_app", "android").build();
  private final List<NativeAcceptedConsent> consents = Collections.singletonList(
      new NativeAcceptedConsent("lingban", "account", "terms", "v1", "ab".repeat(32)));

  @Test
  public void accountWrappersCarryPhoneChallengeCodeAndTokens() {
    String challenge = lingban.sendLoginOtp(PHONE, "captcha-1").challengeId();
    assertEquals("captcha-1", field(http.last(), "captcha_token"));
    // 138000 is the last six digits of PHONE, which is the code the double accepts.
    NativeAccountAuthResult login =
        lingban.verifyLoginOtp(PHONE, challenge, "138000", context, consents);
    // Passes back the exact tokens from login, which the logout double requires before it reports
    // revoked.
    assertTrue(lingban.logout(login.tokens().accessToken(), login.tokens().refreshToken(), false)
        .revoked());

    challenge = lingban.forgotPassword(PHONE, "captcha-2").challengeId();
    // Reset uses the same challenge and code rule as login.
    assertTrue(lingban.resetPassword(PHONE, challenge, "138000", "newpass12", context).reset());
    // The challenge id is valid, but 000000 is not the phone's last six digits, so the 400 maps to
    // a code built from the status.
    assertEquals("ACCOUNT_NATIVE_HTTP_400", assertThrows(PlatformSdkException.class,
        () -> lingban.verifyLoginOtp(PHONE, "ch-" + PHONE, "000000", context, consents)).code());
  }

  @Test
  public void giftsAMonthPassThroughItsQuote() {
    CommerceModels.MembershipQuote quote = lingban.quoteMembershipGift(
        "relation-1", LingbanProductClient.PRO_MONTH_PASS, "idem-quote-1");
    // The quote id here is quote-relation-1, the only one for which the double returns the month
    // pass sku.
    CommerceModels.OrderResult order =
        lingban.purchaseMembershipGift(quote.quoteId(), "alipay", "idem-gift-1");
    assertEquals(LingbanProductClient.PRO_MONTH_PASS, order.order().skuId());
    assertEquals("alipay", field(http.last(), "payment_channel"));
    // The continuous sku is refused for a gift quote with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> lingban.quoteMembershipGift(
        "relation-1", LingbanProductClient.PRO_MONTHLY_CONTINUOUS, "idem-quote-2"));
  }

  private PlatformResponse session(PlatformRequest request) {
    return codeMatches(request) ? json(200, "{'account_id':'account-1','tokens':{"
        + "'access_token':'access-1','refresh_token':'refresh-1','expires_in':900,"
        + "'token_type':'Bearer'}}") : json(400, "{}");
  }

  /**
   * For +8613800138000, the expected challenge id is ch-+8613800138000 and the expected code is
   * 138000.
   */
  private static boolean codeMatches(PlatformRequest request) {
    String phone = field(request, "phone");
    return ("ch-" + phone).equals(field(request, "challenge_id"))
        && phone.substring(phone.length() - 6).equals(field(request, "code"));
  }
}
