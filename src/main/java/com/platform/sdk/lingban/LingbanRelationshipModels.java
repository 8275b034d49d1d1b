/*
 * Holds the result of a relationship call: the schema version, an optional invitation, an
 * invitation list, an optional relationship, a code and a page token, plus the whole body. Nested
 * objects are kept as raw JSON strings.
 */
package com.platform.sdk.lingban;

import java.util.Collections;
import java.util.List;

/** 关系对象模型。 */
public final class LingbanRelationshipModels {
  private LingbanRelationshipModels() {}

  public static final class Envelope {
    private final String schemaVersion;
    private final String invitationJson;
    private final List<String> invitationsJson;
    private final String relationshipJson;
    private final String code;
    private final String nextPageToken;
    private final String rawJson;

    /**
     * Package-private, so only this package builds envelopes. invitationsJson must not be null,
     * because Collections.unmodifiableList rejects null.
     */
    Envelope(
        String schemaVersion,
        String invitationJson,
        List<String> invitationsJson,
        String relationshipJson,
        String code,
        String nextPageToken,
        String rawJson) {
      this.schemaVersion = schemaVersion;
      this.invitationJson = invitationJson;
      // Wraps the given list in a read-only view, so later changes to the passed list still show
      // through.
      this.invitationsJson = Collections.unmodifiableList(invitationsJson);
      this.relationshipJson = relationshipJson;
      this.code = code;
      this.nextPageToken = nextPageToken;
      this.rawJson = rawJson;
    }

    public String schemaVersion() { return schemaVersion; }
    public String invitationJson() { return invitationJson; }
    public List<String> invitationsJson() { return invitationsJson; }
    public String relationshipJson() { return relationshipJson; }
    public String code() { return code; }
    public String nextPageToken() { return nextPageToken; }
    public String rawJson() { return rawJson; }
  }
}
