/*
 * Holds one login session and builds the list that AccountRepository.listSessions returns.
 * parseList reads each object in the JSON "sessions" array and copies its snake_case fields into
 * an immutable AccountSession.
 */
package com.bradalor.account.data;

import com.platform.sdk.core.PlatformJson;

import java.util.ArrayList;
import java.util.List;

/** A login device/session, parsed from the {@code sessions} array. Field names are snake_case on the wire. */
public final class AccountSession {

    private final String sessionId;
    private final String endpointId;
    private final String issuedAt;
    private final String expiresAt;
    /**
     * True only when the wire field is literally true; an absent or null field becomes false.
     */
    private final boolean current;

    public AccountSession(String sessionId, String endpointId, String issuedAt, String expiresAt, boolean current) {
        this.sessionId = sessionId;
        this.endpointId = endpointId;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.current = current;
    }

    public String sessionId() {
        return sessionId;
    }

    public String endpointId() {
        return endpointId;
    }

    public String issuedAt() {
        return issuedAt;
    }

    public String expiresAt() {
        return expiresAt;
    }

    public boolean current() {
        return current;
    }

    /**
     * Builds one entry per object that PlatformJson.objectArray returns for "sessions", keeping
     * that order.
     */
    public static List<AccountSession> parseList(String json) {
        List<AccountSession> out = new ArrayList<>();
        for (String obj : PlatformJson.objectArray(json, "sessions")) {
            // Kept boxed because the field may be missing. Unboxing a null would throw, so the
            // null check maps it to false.
            Boolean currentValue = PlatformJson.booleanField(obj, "current");
            out.add(new AccountSession(
                    PlatformJson.stringField(obj, "session_id"),
                    PlatformJson.stringField(obj, "endpoint_id"),
                    PlatformJson.stringField(obj, "issued_at"),
                    PlatformJson.stringField(obj, "expires_at"),
                    currentValue != null && currentValue));
        }
        return out;
    }

}
