/*
 * Checks the BFF client's config and current-account calls against a double that echoes back the
 * product and client ids it receives. Attestation applies per binding: the phone config is served
 * with no provider, while the lingban config needs one and sends its token in a header. The
 * current account is refused when the reply names another product or client, and HTTP failures
 * surface as PlatformSdkException.
 */
package com.platform.sdk.auth;

import static com.platform.sdk.TestHttp.json;
import static com.platform.sdk.TestHttp.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import org.junit.Test;

/** The BFF's client config and current account, against a BFF double. */
public class PlatformClientBffAuthClientTest {
  /**
   * The config route echoes the query parameters, and the me route echoes the product and client
   * headers. Each reply therefore shows what the client actually sent.
   */
  private final TestHttp http = new TestHttp()
      .on("GET", "/mobile/v1/config", r -> json(200, "{'product_id':'%s','client_id':'%s'}",
          query(r, "product_id"), query(r, "client_id")))
      .on("GET", "/mobile/v1/me", r -> json(200, "{'account_id':'account-1','product_id':'%s',"
          + "'client_id':'%s','session_id':'session-1'}", r.headers().get("X-Platform-Product-Id"),
          r.headers().get("X-Platform-Client-Id")));

  @Test
  public void readsConfigAndTheCurrentAccountOfTheAccountApp() {
    PlatformSdkConfig config = TestHttp.config("phone", "phone-android", "phone-account-android");
    PlatformClientBffAuthClient client = new PlatformClientBffAuthClient(
        config, http, () -> "access-1", PlatformAppAttestationProvider.NONE);
    // The client config body is returned as the raw JSON text.
    assertEquals("{\"product_id\":\"phone\",\"client_id\":\"phone-android\"}",
        client.getClientConfig().body());

    CurrentAccount account = client.getCurrentAccount();
    assertEquals("account-1", account.accountId());
    assertEquals("session-1", account.sessionId());
    // The account app's own binding is served without attestation.
    assertNull(http.last().headers().get("X-Platform-App-Attestation"));
  }

  @Test
  public void attestsOtherAppsAndRefusesForeignAccountsAndFailures() {
    PlatformSdkConfig config = TestHttp.config("lingban", "lingban-android", "lingban-android");
    // The provider's result reveals which operation name the client passed when asking for
    // attestation.
    PlatformClientBffAuthClient client = new PlatformClientBffAuthClient(
        config, http, () -> "access-1", r -> "attest:" + r.operation());
    assertEquals("lingban", client.getCurrentAccount().productId());
    assertEquals("attest:account.current", http.last().headers().get("X-Platform-App-Attestation"));
    // With this binding, a client without an attestation provider fails with IllegalStateException
    // rather than calling unattested.
    assertThrows(IllegalStateException.class, () -> new PlatformClientBffAuthClient(
        config, http, () -> "access-1", PlatformAppAttestationProvider.NONE).getCurrentAccount());

    // Replaces the route so the reply names the phone product and client, which differs from this
    // config.
    http.on("GET", "/mobile/v1/me", r -> json(200, "{'account_id':'account-1',"
        + "'product_id':'phone','client_id':'phone-android','session_id':'session-1'}"));
    assertEquals("BFF_ACCOUNT_CONTEXT_MISMATCH",
        assertThrows(OidcException.class, client::getCurrentAccount).code());
    // A 401 reply surfaces as PlatformSdkException carrying the status code.
    http.on("GET", "/mobile/v1/me", r -> json(401, "{}"));
    assertEquals(401, assertThrows(PlatformSdkException.class, client::getCurrentAccount)
        .statusCode());
  }
}
