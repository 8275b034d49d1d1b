package com.platform.sdk.lingban;

import static com.platform.sdk.TestHttp.field;
import static com.platform.sdk.TestHttp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Lingban relationship invitations against a relationship server double. */
public class LingbanRelationshipClientTest {
  private static final String BASE = "/mobile/v1/products/lingban/relationships/invitations";

  private final PlatformSdkConfig config =
      TestHttp.config("lingban", "lingban-android", "lingban-android");
  /** The server's invitations: status by invitation id, the id's last six digits its code. */
  private final Map<String, String> invitations = new LinkedHashMap<>();
  private final TestHttp http = new TestHttp()
      .on("POST", BASE, r -> {
        String id = "inv-" + (100001 + invitations.size());
        invitations.put(id, "open");
        return json(201, "{'schemaVersion':'1','invitation':%s,'code':'%s'}",
            invitation(id, field(r, "relationshipType")), id.substring(4));
      })
      .on("POST", BASE + "/claims", r -> claim(field(r, "code")))
      .on("POST", BASE + "/inv-100001:confirm", r -> {
        invitations.put("inv-100001", "accept".equals(field(r, "decision")) ? "paired" : "rejected");
        return json(200, "{'schemaVersion':'1','relationship':{'spaceId':'space-1'}}");
      })
      .on("GET", BASE, r -> {
        StringBuilder items = new StringBuilder();
        invitations.keySet().forEach(id ->
            items.append(items.length() == 0 ? "" : ",").append(invitation(id, "couple")));
        return json(200, "{'schemaVersion':'1','invitations':[%s],'next_page_token':null}", items);
      });
  private final LingbanRelationshipClient client = new LingbanRelationshipClient(
      config, http, () -> "access-1", r -> "attest:" + r.operation());

  @Test
  public void invitesClaimsConfirmsAndLists() {
    LingbanRelationshipModels.Envelope created =
        client.createInvitation("couple", null, "idem-create-1");
    assertEquals("attest:relationship.mutate",
        http.last().headers().get("X-Platform-App-Attestation"));
    client.claimInvitation(created.code(), "idem-claim-1");
    assertEquals("claimed", invitations.get("inv-100001"));
    assertEquals("space-1", PlatformJson.stringField(
        client.confirmInvitation("inv-100001", "accept", "idem-confirm-1").relationshipJson(),
        "spaceId"));

    LingbanRelationshipModels.Envelope listed = client.listInvitations("all", "inviter", 10);
    assertEquals("?status=all&role=inviter&limit=10", "?" + http.last().uri().getQuery());
    assertEquals("paired", PlatformJson.stringField(listed.invitationsJson().get(0), "status"));
  }

  @Test
  public void refusesBadInputAndMapsServerErrors() {
    assertThrows(IllegalArgumentException.class, () -> client.claimInvitation("12345", "idem-1"));
    assertThrows(IllegalArgumentException.class, () -> client.createInvitation("other", " ", "idem-2"));
    assertThrows(IllegalArgumentException.class, () -> client.createInvitation("couple", "x", "idem-3"));
    assertThrows(IllegalArgumentException.class, () -> client.listInvitations(null, null, 51));
    assertEquals(0, http.requests.size());
    assertEquals("INVITATION_NOT_FOUND", assertThrows(PlatformSdkException.class,
        () -> client.claimInvitation("999999", "idem-4")).code());
  }

  private PlatformResponse claim(String code) {
    String id = "inv-" + code;
    if (!"open".equals(invitations.get(id))) {
      return json(404, "{'error':{'code':'INVITATION_NOT_FOUND','message':'no such code'}}");
    }
    invitations.put(id, "claimed");
    return json(201, "{'schemaVersion':'1','invitation':%s}", invitation(id, "couple"));
  }

  private String invitation(String id, String type) {
    return String.format("{'id':'%s','relationshipType':'%s','status':'%s'}",
        id, type, invitations.get(id));
  }
}
