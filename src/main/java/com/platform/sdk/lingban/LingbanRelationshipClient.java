/*
 * Calls the Lingban relationship BFF routes to list, create, preview, claim, read, confirm, revoke
 * and cancel invitations, and to unpair a relationship space. Each public method validates its
 * inputs locally and builds the path and a hand-written JSON body. It then passes these to execute
 * with a scope string and the one status code it accepts. execute builds authenticated JSON
 * headers from the current access token, the attestation provider and the scope, adds an optional
 * Idempotency-Key, and sends the request. It then parses the body into an Envelope or turns it
 * into a PlatformSdkException. Invalid arguments throw IllegalArgumentException before any network
 * call.
 */
package com.platform.sdk.lingban;

import com.platform.sdk.core.LingbanAndroidAppIdentity;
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

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Lingban 关系邀请的 BFF 客户端。 */
public final class LingbanRelationshipClient {
  /**
   * The only relationship types createInvitation accepts, compared after trimming. Only other
   * allows a custom label.
   */
  public static final String RELATIONSHIP_TYPE_COUPLE = "couple";
  public static final String RELATIONSHIP_TYPE_BEST_FRIEND = "best_friend";
  public static final String RELATIONSHIP_TYPE_OTHER = "other";

  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;
  private final PlatformAccessTokenProvider tokens;
  private final PlatformAppAttestationProvider attestation;

  /**
   * Arguments are stored without null checks, so a null http or tokens shows up only when a
   * request runs.
   */
  public LingbanRelationshipClient(PlatformSdkConfig config, PlatformHttpClient http,
      PlatformAccessTokenProvider tokens, PlatformAppAttestationProvider attestation) {
    this.config = config;
    // Relationship routes require a mobile app binding.
    LingbanAndroidAppIdentity.requireMobileBinding(config);
    this.http = http;
    this.tokens = tokens;
    this.attestation = attestation;
  }

  public LingbanRelationshipModels.Envelope listInvitations(String status, String role, Integer limit) {
    // Query parameters are appended in the fixed order status, role, limit, and first tracks
    // whether ? or & comes next. For example, status open with limit 10 and no role gives
    // /invitations?status=open&limit=10.
    StringBuilder path = new StringBuilder(basePath());
    boolean first = true;
    if (status != null) { path.append("?status=").append(PlatformUrlEncoding.formComponent(statusValue(status))); first = false; }
    if (role != null) { path.append(first ? '?' : '&').append("role=").append(PlatformUrlEncoding.formComponent(roleValue(role))); first = false; }
    if (limit != null) {
      // The range is 1 to 50 inclusive and is checked before any request; a null limit leaves the
      // parameter out.
      if (limit < 1 || limit > 50) throw new IllegalArgumentException("limit must be between 1 and 50");
      path.append(first ? '?' : '&').append("limit=").append(limit);
    }
    // Reads send an empty body and no idempotency key.
    return execute("GET", path.toString(), "relationship.read", "", null, 200);
  }

  public LingbanRelationshipModels.Envelope createInvitation(
      String relationshipType,
      String relationshipLabel,
      String idempotencyKey) {
    // Validation runs in this order, all before the request: the type first, then the label rules
    // in relationshipInvitationBody, then the idempotency key as execute's arguments are
    // evaluated.
    String type = relationshipTypeValue(relationshipType);
    String body = relationshipInvitationBody(type, relationshipLabel);
    // Creation succeeds only on 201; a 200 is treated as an error.
    return execute("POST", basePath(), "relationship.mutate", body, idempotencyKey(idempotencyKey), 201);
  }

  public LingbanRelationshipModels.Envelope previewInvitation(String code) {
    // Preview is a POST carrying the code in its body, yet it uses the read scope and no
    // idempotency key.
    return execute("POST", basePath() + "/preview", "relationship.read", codeBody(code), null, 200);
  }

  public LingbanRelationshipModels.Envelope claimInvitation(String code, String idempotencyKey) {
    // Claim sends the same code body as preview, but with mutate scope, a required idempotency key
    // and 201 expected.
    return execute("POST", basePath() + "/claims", "relationship.mutate", codeBody(code), idempotencyKey(idempotencyKey), 201);
  }

  public LingbanRelationshipModels.Envelope getInvitation(String invitationId) {
    // The id is length-checked and path-encoded by segment before it joins the path.
    return execute("GET", basePath() + "/" + segment(invitationId), "relationship.read", "", null, 200);
  }

  public LingbanRelationshipModels.Envelope confirmInvitation(String invitationId, String decision, String idempotencyKey) {
    String value = decisionValue(decision);
    // The body is {"decision":"accept"} or the same with reject. Confirm expects 200, not 201.
    return execute("POST", basePath() + "/" + segment(invitationId) + ":confirm", "relationship.mutate", "{\"decision\":\"" + escape(value) + "\"}", idempotencyKey(idempotencyKey), 200);
  }

  public LingbanRelationshipModels.Envelope revokeInvitation(String invitationId, String idempotencyKey) {
    // Revoke and cancel differ only in the action suffix; both send an empty JSON object and
    // expect 200.
    return execute("POST", basePath() + "/" + segment(invitationId) + ":revoke", "relationship.mutate", "{}", idempotencyKey(idempotencyKey), 200);
  }

  public LingbanRelationshipModels.Envelope cancelInvitation(String invitationId, String idempotencyKey) {
    return execute("POST", basePath() + "/" + segment(invitationId) + ":cancel", "relationship.mutate", "{}", idempotencyKey(idempotencyKey), 200);
  }

  public LingbanRelationshipModels.Envelope unpair(String spaceId, String idempotencyKey) {
    // Unpair addresses a space under the relationships root, not under /invitations.
    return execute("POST", relationshipBasePath() + "/spaces/" + segment(spaceId) + ":unpair", "relationship.mutate", "{}", idempotencyKey(idempotencyKey), 200);
  }

  private LingbanRelationshipModels.Envelope execute(
      String method, String path, String scope, String body, String idempotencyKey, int expectedStatus) {
    // The access token is fetched from the provider on every request rather than stored in this
    // client.
    Map<String, String> headers = PlatformRequestHeaders.authenticatedJson(config, tokens.accessToken(), attestation, scope);
    // Only mutating calls pass a key; reads pass null and get no header.
    if (idempotencyKey != null) headers.put("Idempotency-Key", idempotencyKey);
    PlatformResponse response = http.execute(new PlatformRequest(
        method, config.resolveBffPath(path), headers, body));
    // Any status other than the exact expected one fails, including other 2xx codes.
    if (response.statusCode() != expectedStatus) throw safeError(response);
    return parseEnvelope(response.body());
  }

  private static LingbanRelationshipModels.Envelope parseEnvelope(String json) {
    // Only schemaVersion is read in every case. Each other field is read only when its key is
    // present; otherwise it stays null, or an empty list for invitations.
    List<String> keys = PlatformJson.objectKeys(json);
    String schemaVersion = PlatformJson.requiredString(json, "schemaVersion");
    String invitationJson = null;
    List<String> invitations = new ArrayList<>();
    String relationshipJson = null;
    String code = null;
    String nextPageToken = null;
    if (keys.contains("invitation")) {
      invitationJson = PlatformJson.requiredObject(json, "invitation");
    }
    if (keys.contains("invitations")) {
      invitations = PlatformJson.objectArray(json, "invitations");
    }
    if (keys.contains("relationship")) {
      relationshipJson = PlatformJson.requiredObject(json, "relationship");
    }
    if (keys.contains("code")) {
      code = PlatformJson.requiredString(json, "code");
    }
    // A next_page_token that is present but JSON null is treated like a missing one and yields
    // null.
    if (keys.contains("next_page_token") && !PlatformJson.isNullField(json, "next_page_token")) {
      nextPageToken = PlatformJson.requiredString(json, "next_page_token");
    }
    // The full body is kept as rawJson next to the extracted parts.
    return new LingbanRelationshipModels.Envelope(
        schemaVersion,
        invitationJson,
        invitations,
        relationshipJson,
        code,
        nextPageToken,
        json);
  }

  /**
   * Trims, then requires the whole string to be exactly six ASCII digits. For example, " 012345 "
   * gives {"code":"012345"}, while null becomes empty and fails.
   */
  private static String codeBody(String code) { String value = code == null ? "" : code.trim(); if (!value.matches("\\d{6}")) throw new IllegalArgumentException("code must be a 6 digit string"); return "{\"code\":\"" + escape(value) + "\"}"; }
  /**
   * This check and the role and decision checks below compare exactly and case-sensitively,
   * without trimming, and null always fails.
   */
  private static String statusValue(String value) { if (!"open".equals(value) && !"terminal".equals(value) && !"all".equals(value)) throw new IllegalArgumentException("status must be open, terminal, or all"); return value; }
  private static String roleValue(String value) { if (!"inviter".equals(value) && !"claimant".equals(value) && !"all".equals(value)) throw new IllegalArgumentException("role must be inviter, claimant, or all"); return value; }
  private static String decisionValue(String value) { if (!"accept".equals(value) && !"reject".equals(value)) throw new IllegalArgumentException("decision must be accept or reject"); return value; }
  /**
   * Trims before comparing, so " couple " is accepted and sent as couple.
   */
  private static String relationshipTypeValue(String value) { String clean = value == null ? "" : value.trim(); if (!RELATIONSHIP_TYPE_COUPLE.equals(clean) && !RELATIONSHIP_TYPE_BEST_FRIEND.equals(clean) && !RELATIONSHIP_TYPE_OTHER.equals(clean)) throw new IllegalArgumentException("relationshipType must be couple, best_friend, or other"); return clean; }

  private static String relationshipInvitationBody(String relationshipType, String relationshipLabel) {
    StringBuilder body = new StringBuilder("{\"relationshipType\":\"")
        .append(escape(relationshipType)).append('"');
    // For other, the trimmed label is required and capped at 6 grapheme clusters. For any other
    // type, a non-blank label throws, while a null or whitespace label is dropped.
    if (RELATIONSHIP_TYPE_OTHER.equals(relationshipType)) {
      String label = relationshipLabel == null ? "" : relationshipLabel.trim();
      if (label.isEmpty()) {
        throw new IllegalArgumentException("relationshipLabel is required when relationshipType is other");
      }
      // abcdef counts 6 and passes, while abcdefg counts 7 and is rejected. Counting clusters
      // rather than chars keeps a letter plus a combining accent as one.
      if (graphemeCount(label) > 6) {
        throw new IllegalArgumentException("relationshipLabel must be at most 6 grapheme clusters");
      }
      body.append(",\"relationshipLabel\":\"").append(escape(label)).append('"');
    } else if (relationshipLabel != null && !relationshipLabel.trim().isEmpty()) {
      throw new IllegalArgumentException("relationshipLabel is only allowed when relationshipType is other");
    }
    return body.append('}').toString();
  }

  private static int graphemeCount(String value) {
    BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
    iterator.setText(value);
    int count = 0;
    // Each next() moves to the following boundary, so counting them until DONE gives the number of
    // clusters; an empty string gives 0.
    iterator.first();
    while (iterator.next() != BreakIterator.DONE) count++;
    return count;
  }
  /**
   * The 256 limit applies to the untrimmed value, and the key is returned untrimmed. A blank or
   * overlong key throws with the same message.
   */
  private static String idempotencyKey(String value) { if (value == null || value.trim().isEmpty() || value.length() > 256) throw new IllegalArgumentException("idempotencyKey is required"); return value; }
  /**
   * Rejects null, blank, or more than 128 chars measured before encoding, then returns the
   * path-encoded form.
   */
  private static String segment(String value) { if (value == null || value.trim().isEmpty() || value.length() > 128) throw new IllegalArgumentException("path segment is required"); return PlatformUrlEncoding.pathSegment(value); }
  private static String escape(String value) { return PlatformJson.escape(value); }
  private String basePath() { return relationshipBasePath() + "/invitations"; }
  /**
   * Checked on every call, so a config whose product id is not lingban throws
   * IllegalStateException before any request.
   */
  private String relationshipBasePath() { if (!"lingban".equals(config.productId())) throw new IllegalStateException("Lingban product binding is required"); return "/mobile/v1/products/lingban/relationships"; }
  /**
   * Builds the exception from error.code and error.message, taking request_id and trace_id from
   * the top level of the body.
   */
  private static PlatformSdkException safeError(PlatformResponse response) {
    try {
      String error = PlatformJson.requiredObject(response.body(), "error");
      String code = PlatformJson.requiredString(error, "code");
      String message = PlatformJson.requiredString(error, "message");
      return new PlatformSdkException(
          response.statusCode(),
          code,
          message,
          PlatformJson.stringField(response.body(), "request_id"),
          PlatformJson.stringField(response.body(), "trace_id"));
    } catch (RuntimeException ignored) {
      // Any parse failure falls back to a generic code built from the status, so 503 gives
      // RELATIONSHIP_HTTP_503. No text from the body is copied.
      return new PlatformSdkException(response.statusCode(), "RELATIONSHIP_HTTP_" + response.statusCode(), "Relationship request failed", "", "");
    }
  }
}
