/*
 * Exercises the consent client against a server double that keeps decisions by consent code in
 * insertion order, so current reads return earlier decisions first. Registry and policy replies
 * echo the product id from the query. Each decision post records its items and returns them with
 * the full current state. Empty decision lists, unknown policy kinds and unattested clients are
 * refused locally before any request, and a 503 becomes a coded exception. A separate test covers
 * the local consent manager, whose snapshot denies until granted and denies again after
 * withdrawal.
 */
package com.platform.sdk.consent;

import static com.platform.sdk.TestHttp.json;
import static com.platform.sdk.TestHttp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Consent registry, decisions and current state against a consent server double. */
public class AccountConsentClientTest {
  private final PlatformSdkConfig config = TestHttp.config("lingban", "lingban-android", "lingban-android");
  /** The server's decisions by consent code. */
  private final Map<String, String> decisions = new LinkedHashMap<>();
  /**
   * The registry and privacy routes build their item from the product id query, so their replies
   * show which product the client asked for.
   */
  private final TestHttp http = new TestHttp()
      .on("GET", "/v1/consents/registry", r -> json(200, "{'items':[%s]}",
          registryItem(query(r, "product_id"), "terms")))
      .on("GET", "/v1/policies/privacy", r -> json(200, "{'item':%s}",
          registryItem(query(r, "product_id"), "privacy")))
      .on("GET", "/v1/consents/current", r -> json(200, "{'consents':[%s]}", current()))
      .on("POST", "/v1/consents/decisions", this::decide);
  /**
   * Attestation tokens read "attest:" plus the operation name.
   */
  private final AccountConsentClient client = new AccountConsentClient(
      config, http, () -> "access-1", request -> "attest:" + request.operation());

  @Test
  public void readsRegistryRecordsDecisionsAndReadsThemBack() {
    AccountConsentRegistryItem terms = client.registry().get(0);
    assertEquals("lingban", terms.productId());
    assertEquals("privacy", client.getPrivacyPolicy().consentCode());

    // Sends one granted and one denied decision. The null source on the second one is allowed.
    AccountConsentDecisionResult result = client.decide(Arrays.asList(
        new AccountConsentDecision("account", terms.consentCode(), "v1", "granted", "onboarding"),
        new AccountConsentDecision("account", "marketing", "v1", "denied", null)));
    assertEquals(2, result.decisions().size());
    assertEquals("attest:consent.post", http.last().headers().get("X-Platform-App-Attestation"));

    // Decisions come back in the order they were first recorded, so terms comes before marketing.
    List<AccountConsentCurrent> current = client.current();
    assertEquals("Bearer access-1", http.last().headers().get("Authorization"));
    assertEquals("granted", current.get(0).decision());
    assertEquals("marketing", current.get(1).consentCode());
    // A denied decision reports isGranted as false.
    assertFalse(current.get(1).isGranted());
  }

  @Test
  public void refusesEmptyDecisionsUnattestedCallsAndFailedReplies() {
    // An empty decision list is refused before any request.
    assertThrows(IllegalArgumentException.class, () -> client.decide(Arrays.asList()));
    assertThrows(IllegalStateException.class, () -> new AccountConsentClient(
        config, http, () -> "access-1", PlatformAppAttestationProvider.NONE).current());
    // This category and kind pair is refused locally with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> client.getPolicy("legal", "privacy_policy"));
    // None of the three refusals above reached the double.
    assertEquals(0, http.requests.size());
    http.on("GET", "/v1/consents/registry", r -> json(503, "{}"));
    // A 503 reply is mapped to a code built from the status.
    assertEquals("CONSENT_HTTP_503",
        assertThrows(PlatformSdkException.class, client::registry).code());
  }

  @Test
  public void localSnapshotDeniesUntilGrantedAndAfterWithdrawal() {
    PlatformConsentManager manager = new PlatformConsentManager(new InMemoryConsentStore());
    // A new store with no saved update denies analytics.
    assertFalse(manager.current().analyticsGranted());
    // Grants analytics and crash only. Personalization stays denied because the builder never sets
    // it.
    manager.update(ConsentUpdate.builder().policyVersion("v2").analyticsGranted(true)
        .crashGranted(true).updatedAtEpochMillis(5L).build());
    assertTrue(manager.current().analyticsGranted());
    assertFalse(manager.current().personalizationGranted());
    // Withdrawal denies every category and records the new policy version.
    manager.withdrawAll("v3", 6L);
    assertFalse(manager.current().crashGranted());
    assertEquals("v3", manager.current().policyVersion());
  }

  /**
   * Records each decision item under its consent code, so a repeated code overwrites the earlier
   * decision. It echoes the recorded items back together with the full current state.
   */
  private PlatformResponse decide(PlatformRequest request) {
    StringBuilder recorded = new StringBuilder();
    for (String item : PlatformJson.objectArray(request.body(), "decisions")) {
      String code = PlatformJson.stringField(item, "consent_code");
      decisions.put(code, PlatformJson.stringField(item, "decision"));
      recorded.append(recorded.length() == 0 ? "" : ",").append(String.format(
          "{'decision_id':'d-%s','account_id':'a-1','product_id':'%s','scope':'account',"
              + "'consent_code':'%s','policy_version':'v1','decision':'%s',"
              + "'decided_at':'2025-01-01T00:00:00Z'}",
          code, PlatformJson.stringField(item, "product_id"), code, decisions.get(code)));
    }
    return json(200, "{'decisions':[%s],'current':[%s]}", recorded, current());
  }

  /**
   * Builds one current entry per recorded code, in the map's insertion order.
   */
  private String current() {
    StringBuilder items = new StringBuilder();
    decisions.forEach((code, decision) -> items.append(items.length() == 0 ? "" : ",").append(
        String.format("{'account_id':'a-1','product_id':'lingban','scope':'account',"
            + "'consent_code':'%s','policy_version':'v1','decision':'%s','decision_id':'d-%s',"
            + "'updated_at':'2025-01-01T00:00:00Z'}", code, decision, code)));
    return items.toString();
  }

  /**
   * The body hash is 64 hex characters made by repeating "ab" 32 times.
   */
  private static String registryItem(String productId, String code) {
    return String.format("{'product_id':'%s','scope':'account','consent_code':'%s',"
        + "'policy_version':'v1','title':'T','policy_body':'B','policy_body_sha256':'%s',"
        + "'effective_at':'2025-01-01T00:00:00Z','required':true,'status':'active'}",
        productId, code, "ab".repeat(32));
  }
}
