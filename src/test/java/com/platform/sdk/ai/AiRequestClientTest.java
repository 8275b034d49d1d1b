/*
 * Tests the request-response AI client and the capability snapshot client against one BFF double.
 * The request route answers with the request's own request id and capability code, and with the
 * prompt upper-cased, so a correct answer proves the prompt travelled in the payload. The
 * capabilities route returns a fixed snapshot with one available and one exhausted capability. The
 * error test replaces the request route several times to check how status codes, error bodies and
 * replies naming another request id become exceptions.
 */
package com.platform.sdk.ai;

import static com.platform.sdk.TestHttp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import org.junit.Test;

/** AI request-response and the capability snapshot against a BFF double. */
public class AiRequestClientTest {
  private final PlatformSdkConfig config =
      TestHttp.config("lingban", "lingban-android", "lingban-android");
  /**
   * The prompt is read from the payload object of the request body, so hello comes back as HELLO.
   */
  private final TestHttp http = new TestHttp()
      .on("POST", "/mobile/v1/products/lingban/ai/requests", r -> json(200,
          "{'request_id':'%s','status':'succeeded','capability_code':'%s','result':{'text':'%s'}}",
          TestHttp.field(r, "request_id"), TestHttp.field(r, "capability_code"),
          PlatformJson.stringField(PlatformJson.objectField(r.body(), "payload"), "prompt")
              .toUpperCase()))
      .on("GET", "/mobile/v1/products/lingban/capabilities", r -> json(200, "{'product_id':"
          + "'lingban','snapshot_version':'s1','tier_code':'free','feature_codes':['chat'],"
          + "'ai_capabilities':[{'capability_code':'llm_chat','available':true,"
          + "'quota_state':'available','depletion_policy':'deny'},{'capability_code':"
          + "'tts_synthesize','available':false,'quota_state':'exhausted','depletion_policy':"
          + "'product_decides','reason_code':'quota'}],'evaluated_at':'2025-01-01T00:00:00Z',"
          + "'expires_at':'2025-01-01T01:00:00Z'}"));
  /**
   * Attestation returns attest: plus the operation, so a header value shows which operation the
   * client named.
   */
  private final PlatformAppAttestationProvider attestation = r -> "attest:" + r.operation();
  private final AiRequestClient client =
      new AiRequestClient(config, http, () -> "access-1", attestation);

  @Test
  public void sendsAPromptAndReadsTheAnswer() {
    AiRequestResult result = client.request(
        AiRequest.llmPrompt("chat", "device-1", "request-0001", "idem-0001", "hello"));
    assertEquals("HELLO", result.text());
    assertEquals("idem-0001", http.last().headers().get("Idempotency-Key"));
    // ai.request is the operation this client hands to attestation for a request.
    assertEquals("attest:ai.request", http.last().headers().get("X-Platform-App-Attestation"));
  }

  @Test
  public void readsTheCapabilitySnapshot() {
    CapabilitySnapshot snapshot =
        new CapabilitySnapshotClient(config, http, () -> "access-1", attestation).get();
    assertEquals("free", snapshot.tierCode());
    assertEquals("llm_chat", snapshot.aiCapabilities().get(0).capabilityCode());
    // The second capability is the exhausted tts_synthesize entry, with reason_code quota.
    assertFalse(snapshot.aiCapabilities().get(1).available());
    assertEquals("quota", snapshot.aiCapabilities().get(1).reasonCode());
  }

  @Test
  public void mapsErrorsAndRefusesForeignReplies() {
    AiRequest request = AiRequest.llmPrompt("chat", "device-1", "request-0002", "idem-0002", "hi");
    // A request carrying a usage session id fails with AI_USAGE_SESSION_FORBIDDEN.
    assertEquals("AI_USAGE_SESSION_FORBIDDEN", assertThrows(PlatformSdkException.class,
        () -> client.request(request.withUsageSessionId("usage-0001"))).code());
    // Without attestation, only the broker-bound apps may ask.
    assertThrows(IllegalStateException.class, () -> new AiRequestClient(
        config, http, () -> "access-1", PlatformAppAttestationProvider.NONE).request(request));

    // A 429 with an error object yields AiRequestException carrying the body's depletion policy.
    http.on("POST", "/mobile/v1/products/lingban/ai/requests", r -> json(429, "{'error':{"
        + "'code':'QUOTA_EXHAUSTED','message':'no quota','depletion_policy':'deny'},"
        + "'request_id':'request-0002'}"));
    AiRequestException quota =
        assertThrows(AiRequestException.class, () -> client.request(request));
    assertEquals("deny", quota.depletionPolicy());
    // A successful reply that names request-9999 rather than request-0002 is refused as
    // INVALID_AI_RESPONSE.
    http.on("POST", "/mobile/v1/products/lingban/ai/requests", r -> json(200,
        "{'request_id':'request-9999','status':'succeeded','capability_code':'llm_chat',"
            + "'result':{'text':'x'}}"));
    assertEquals("INVALID_AI_RESPONSE",
        assertThrows(PlatformSdkException.class, () -> client.request(request)).code());
    // A 503 with a body that is not JSON maps to a code built from the status, with no depletion
    // policy.
    http.on("POST", "/mobile/v1/products/lingban/ai/requests", r -> json(503, "oops"));
    AiRequestException down = assertThrows(AiRequestException.class, () -> client.request(request));
    assertEquals("AI_REQUEST_HTTP_503", down.code());
    assertNull(down.depletionPolicy());
  }
}
