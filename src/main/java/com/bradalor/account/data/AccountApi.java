package com.bradalor.account.data;

import android.util.Log;

import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account API. Request bodies are built as flat JSON strings; transport and
 * JSON helpers are routed through the SDK core. Responses whose fields must be
 * read are parsed with the {@link PlatformJson} helper; other responses are
 * returned as raw JSON.
 *
 * <p>Rebind is three-step: verify the current phone (step-up), OTP the new
 * phone, then submit to {@code POST /v1/auth/phone/rebind}.
 * {@code accepted_consents} is not sent on it.
 */
public final class AccountApi {

    private static final String TAG = "AccountSdk";

    /** Process-wide singleton. / 进程单例。 */
    private static final AccountApi INSTANCE = new AccountApi();

    /** Returns the shared instance. / 返回共享实例。 */
    public static AccountApi get() { return INSTANCE; }

    private AccountApi() {}

    // ---- Unauthenticated login / consents ----

    /**
     * Step 1: ask the server to send a verification code to {@code phone}.
     * Returns the {@code challenge_id} the next call needs.
     */
    public String sendOtp(String phone, String purpose, String captchaToken) {
        PlatformSdkConfig config = AccountSdk.get().config();
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "phone", phone);
        appendStr(b, "purpose", purpose);
        appendStr(b, "captcha_token", captchaToken);
        appendStr(b, "product_id", config.productId());
        appendStr(b, "app_id", config.appId());
        // Declare the accepted consents: the required + published registry
        // entries (from GET /v1/consents/registry), marked decision:"granted".
        String consents = acceptedConsentsJson();
        // Null means no required+published item was found. The request is still sent, just without
        // accepted_consents.
        if (consents != null) {
            appendRaw(b, "accepted_consents", consents);
        } else {
            Log.w(TAG, "sendOtp: no accepted_consents built from registry (no required+published item, or missing policy_body_sha256)");
        }
        // The closing brace is added only here. appendStr and appendRaw decide on a comma from the
        // builder length, so every field must be appended before this.
        PlatformResponse resp = unauthenticated("POST", "v1/auth/otp/send", b.append("}").toString());
        return PlatformJson.requiredString(resp.body(), "challenge_id");
    }

    /**
     * Step 2: exchange the code for an authenticated session; returns the raw
     * response JSON.
     *
     * <p>{@code purpose} is sent along with the code, as in {@link #sendOtp}.
     */
    public String verifyOtp(String phone, String challengeId, String code, String purpose) {
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "phone", phone);
        appendStr(b, "challenge_id", challengeId);
        appendStr(b, "code", code);
        appendStr(b, "purpose", purpose);
        appendRaw(b, "endpoint_context", endpointContextJson());
        String consents = acceptedConsentsJson();
        if (consents != null) {
            appendRaw(b, "accepted_consents", consents);
        }
        return unauthenticated("POST", "v1/auth/otp/verify", b.append("}").toString()).body();
    }

    /**
     * Builds the {@code accepted_consents} array from the live consent registry:
     * the required + published items, each marked {@code decision:"granted"}.
     * Fields (product_id/scope/consent_code/policy_version/policy_body_sha256)
     * come from the registry. Returns null if there is no eligible item (the
     * caller then omits the field).
     */
    private String acceptedConsentsJson() {
        // consentRegistryJson performs an unauthenticated GET, so every call that declares
        // consents costs two requests. A non-2xx registry response throws from send before the
        // calling endpoint is contacted.
        List<String> items = PlatformJson.objectArray(consentRegistryJson(), "items");
        StringBuilder arr = new StringBuilder("[");
        int count = 0;
        for (String it : items) {
            Boolean required = PlatformJson.booleanField(it, "required");
            String status = PlatformJson.stringField(it, "status");
            // An item counts only if "required" is explicitly true and status is exactly
            // "published" (case-sensitive). A missing or null "required" flag excludes it.
            if (required == null || !required || !"published".equals(status)) continue;
            String sha = PlatformJson.stringField(it, "policy_body_sha256");
            StringBuilder o = new StringBuilder("{");
            appendStr(o, "product_id", PlatformJson.stringField(it, "product_id"));
            appendStr(o, "scope", PlatformJson.stringField(it, "scope"));
            appendStr(o, "consent_code", PlatformJson.stringField(it, "consent_code"));
            appendStr(o, "policy_version", PlatformJson.stringField(it, "policy_version"));
            if (sha != null) appendStr(o, "policy_body_sha256", sha); // only emitted when non-null
            appendStr(o, "decision", "granted");
            o.append("}");
            // The post-increment means only the first item skips the comma. count ends equal to
            // the number of emitted items.
            if (count++ > 0) arr.append(",");
            arr.append(o);
        }
        arr.append("]");
        // An empty array is never returned. Null lets callers drop the field entirely.
        return count == 0 ? null : arr.toString();
    }

    /**
     * Password login ({@code POST /v1/auth/password/login}). Returns the raw
     * response JSON.
     */
    public String loginWithPassword(String phone, String password) {
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "phone", phone);
        appendStr(b, "password", password);
        appendRaw(b, "endpoint_context", endpointContextJson());
        String consents = acceptedConsentsJson();
        if (consents != null) {
            appendRaw(b, "accepted_consents", consents);
        }
        return unauthenticated("POST", "v1/auth/password/login", b.append("}").toString()).body();
    }

    /**
     * Forgot-password reset ({@code POST /v1/auth/password/reset}, no session).
     * Consumes the OTP {@code challenge_id} from {@link #sendOtp} and sets the
     * new password. Returns the raw response JSON.
     */
    public String resetPassword(String phone, String challengeId, String code, String newPassword) {
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "phone", phone);
        appendStr(b, "challenge_id", challengeId);
        appendStr(b, "code", code);
        appendStr(b, "new_password", newPassword);
        appendRaw(b, "endpoint_context", endpointContextJson());
        String consents = acceptedConsentsJson();
        if (consents != null) {
            appendRaw(b, "accepted_consents", consents);
        }
        return unauthenticated("POST", "v1/auth/password/reset", b.append("}").toString()).body();
    }

    /**
     * Builds the {@code endpoint_context} object: product and app ids from the
     * SDK config, a fixed endpoint type and platform, and the per-installation
     * id as {@code endpoint_id}.
     */
    private String endpointContextJson() {
        PlatformSdkConfig cfg = AccountSdk.get().config();
        StringBuilder o = new StringBuilder("{");
        appendStr(o, "product_id", cfg.productId());
        appendStr(o, "app_id", cfg.appId());
        appendStr(o, "endpoint_type", "phone_system");
        appendStr(o, "platform", "android");
        appendStr(o, "endpoint_id", cfg.installationId());
        return o.append("}").toString();
    }

    /** Appends a raw JSON value (array/object) as a top-level field. / 追加原始 JSON 值字段。 */
    private static void appendRaw(StringBuilder b, String name, String rawJson) {
        // rawJson is inserted verbatim and must already be a complete JSON value. It uses the same
        // comma rule as appendStr.
        if (b.length() > 1) b.append(",");
        b.append("\"").append(name).append("\":").append(rawJson);
    }

    /**
     * Password setup: {@code POST v1/me/password/setup} with an
     * {@code Idempotency-Key} header. Returns the raw response JSON.
     *
     * <p>Declares {@code accepted_consents} (required+published registry items,
     * decision:"granted") like {@link #verifyOtp}.
     */
    public String setupPassword(String password, String idempotencyKey) {
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "password", password);
        String consents = acceptedConsentsJson();
        if (consents != null) {
            appendRaw(b, "accepted_consents", consents);
        }
        b.append("}");
        Map<String, String> extra = new LinkedHashMap<>();
        // The caller owns the key, so repeating setupPassword with the same key repeats the same
        // logical request.
        extra.put("Idempotency-Key", idempotencyKey);
        return authorized("POST", "v1/me/password/setup", b.toString(), extra).body();
    }

    // ---- Authenticated calls (bearer injected from the SDK token store) ----

    /** Reads the current profile. */
    public AccountProfile getMe() {
        // getMe makes two authenticated requests: this one and v1/identities inside
        // getPhoneMasked.
        String json = authorizedGet("v1/me").body();
        String accountId = PlatformJson.stringField(json, "account_id");
        // display_name wins whenever it is non-null, even if empty. nickname is used only when
        // display_name is absent.
        String serverName = firstNonNull(
                PlatformJson.stringField(json, "display_name"),
                PlatformJson.stringField(json, "nickname"));
        String displayName = serverName;
        // When the server name is empty or the default placeholder, use the
        // device-local nickname if one is stored.
        if (!AccountProfile.isUserDisplayName(serverName)) {
            // Without an account id there is no key for the local store, so the server name is
            // kept.
            String local = (accountId == null) ? null
                    : LocalProfileStore.get(AccountSdk.get().appContext()).nickname(accountId);
            // An empty local nickname is ignored. displayName then stays the server value, which
            // may be null, blank or the placeholder.
            if (local != null && !local.isEmpty()) {
                displayName = local;
                Log.i(TAG, "getMe: server display_name is empty/default, using local nickname for account");
            }
        }
        return new AccountProfile(
                accountId,
                displayName,
                getPhoneMasked(),
                PlatformJson.stringField(json, "birth_date"),
                PlatformJson.stringField(json, "gender"));
    }

    /**
     * Returns the raw consent registry snapshot for this product
     * ({@code GET /v1/consents/registry?product_id=}).
     * 返回原始注册表快照。
     */
    public String consentRegistryJson() {
        // The product id is form-encoded so it stays a single query value.
        String path = "v1/consents/registry?product_id="
                + PlatformUrlEncoding.formComponent(AccountSdk.get().config().productId());
        String resp = unauthenticated("GET", path, null).body();
        // Diagnostic: log the raw payload (callers parse it via PlatformJson).
        Log.i(TAG, "GET /v1/consents/registry body=" + resp);
        return resp;
    }

    /** Returns the bound phone's already-masked display string (no client-side masking), or null. / 返回已脱敏手机号。 */
    public String getPhoneMasked() {
        String json = authorizedGet("v1/identities").body();
        // Diagnostic: log the raw payload so the field names are visible in logcat.
        Log.i(TAG, "GET /v1/identities body=" + json);
        String first = null;
        for (String identity : PlatformJson.objectArray(json, "identities")) {
            String type = PlatformJson.stringField(identity, "identity_type");
            // Any identity whose type contains "phone" in any case qualifies. A primary one
            // returns at once; otherwise the first phone identity in array order wins. The result
            // is null when none exists.
            if (type != null && type.toLowerCase().contains("phone")) {
                String masked = PlatformJson.stringField(identity, "masked_value");
                Boolean primary = PlatformJson.booleanField(identity, "primary");
                if (primary != null && primary) return masked;
                if (first == null) first = masked;
            }
        }
        return first;
    }

    /**
     * Updates the current user's display name via
     * {@code PATCH /v1/me/profile} with {@code {"display_name": ...}}.
     *
     * <p>{@link #getMe()} falls back to the device-local
     * {@link LocalProfileStore} nickname when the server returns no user-set name.
     */
    public void updateDisplayName(String displayName) {
        String body = "{\"display_name\":\"" + PlatformJson.escape(displayName) + "\"}";
        authorized("PATCH", "v1/me/profile", body);
    }

    /** Updates gender: {@code PATCH /v1/me/profile} {@code {"gender": ...}}. */
    public void updateGender(String gender) {
        authorized("PATCH", "v1/me/profile", "{\"gender\":\"" + PlatformJson.escape(gender) + "\"}");
    }

    /** Updates birthday: {@code PATCH /v1/me/profile} {@code {"birth_date": ...}}. */
    public void updateBirthDate(String birthDate) {
        authorized("PATCH", "v1/me/profile", "{\"birth_date\":\"" + PlatformJson.escape(birthDate) + "\"}");
    }

    /**
     * Rebind step 1: issue a phone-rebind step-up challenge for the current
     * account (authorized). Returns the {@code challenge_id}.
     */
    public String issueRebindStepUp() {
        PlatformResponse resp = authorized("POST", "v1/auth/step-up/challenges", "{\"purpose\":\"phone_rebind\"}");
        return PlatformJson.requiredString(resp.body(), "challenge_id");
    }

    /**
     * Rebind step 2: OTP the new phone via the authenticated
     * {@code POST /v1/auth/phone/rebind/otp/send}.
     * Returns the {@code challenge_id} for the new-phone code.
     */
    public String sendRebindOtp(String newPhone) {
        String body = "{\"new_phone\":\"" + PlatformJson.escape(newPhone) + "\"}";
        PlatformResponse resp = authorized("POST", "v1/auth/phone/rebind/otp/send", body);
        return PlatformJson.requiredString(resp.body(), "challenge_id");
    }

    /**
     * Rebind step 3: submit the step-up proof (from step 1) and the new-phone
     * proof (from step 2) to {@code POST /v1/auth/phone/rebind} (authorized,
     * with a fresh {@code Idempotency-Key}).
     *
     * @throws AccountHttpException on any non-2xx
     */
    public void rebindPhone(String stepUpChallengeId, String stepUpCode, String newPhone,
                            String newPhoneChallengeId, String newPhoneCode) {
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "step_up_challenge_id", stepUpChallengeId);
        appendStr(b, "step_up_code", stepUpCode);
        appendStr(b, "new_phone", newPhone);
        appendStr(b, "new_phone_challenge_id", newPhoneChallengeId);
        appendStr(b, "new_phone_code", newPhoneCode);
        b.append("}");
        Map<String, String> headers = new LinkedHashMap<>();
        // A new key is made per rebindPhone call. The inner 401 retry reuses it, but calling
        // rebindPhone again sends a different key.
        headers.put("Idempotency-Key", java.util.UUID.randomUUID().toString());
        // authorized() handles 401 by refreshing the access token and retrying.
        authorized("POST", "v1/auth/phone/rebind", b.toString(), headers);
    }

    // ---- Sessions + deletion ----

    /** GET v1/auth/sessions → raw JSON. */
    public String listSessionsJson() {
        return authorizedGet("v1/auth/sessions").body();
    }

    /** POST v1/auth/sessions/{id}/revoke with an optional reason. */
    public void revokeSession(String sessionId, String reason) {
        // A null reason sends "{}", but an empty string is still sent as "reason":"".
        String body = (reason == null) ? "{}"
            : "{\"reason\":\"" + PlatformJson.escape(reason) + "\"}";
        // Percent-encoding keeps a session id containing "/" or "?" inside one path segment.
        authorized("POST", "v1/auth/sessions/" + encodePath(sessionId) + "/revoke", body);
    }

    /** GET v1/account/deletion/status → raw JSON. */
    public String deletionStatusJson() {
        return authorizedGet("v1/account/deletion/status").body();
    }

    /** POST v1/account/deletion/request — typed confirmation + optional reason. */
    public void requestDeletion(String reason) {
        StringBuilder b = new StringBuilder("{");
        appendStr(b, "confirmation", "DELETE_MY_ACCOUNT");
        // Null and empty reasons are both omitted.
        if (reason != null && !reason.isEmpty()) appendStr(b, "reason", reason);
        authorized("POST", "v1/account/deletion/request", b.append("}").toString());
    }

    /** POST v1/account/deletion/cancel. */
    public void cancelDeletion() {
        authorized("POST", "v1/account/deletion/cancel", "{}");
    }

    private static void appendStr(StringBuilder b, String name, String value) {
        // A length above 1 means something follows the opening "{", so a separator is needed.
        // Field names are written unescaped; only the value is escaped.
        if (b.length() > 1) b.append(",");
        b.append("\"").append(name).append("\":\"").append(PlatformJson.escape(value)).append("\"");
    }

    /** Percent-encodes a value for use as a single URI path segment. */
    private static String encodePath(String segment) {
        return PlatformUrlEncoding.pathSegment(segment);
    }

    private PlatformResponse authorizedGet(String path) {
        return authorized("GET", path, null);
    }

    // ---- Core request plumbing with a single silent-refresh retry ----

    /**
     * Performs an authenticated request and, on {@code 401}, refreshes the
     * session and retries exactly once. Any other failure, or a failed refresh,
     * propagates to the caller.
     */
    private PlatformResponse authorized(String method, String path, String body) {
        return authorized(method, path, body, null);
    }

    /**
     * Only a 401 triggers the refresh, and only one retry is made. A second 401, any other status,
     * or a refresh that returns false rethrows. AccountHttpException extends PlatformSdkException,
     * so the 401 NO_SESSION thrown by authorizedOnce when no token is stored also triggers a
     * refresh attempt.
     */
    private PlatformResponse authorized(String method, String path, String body,
                                         Map<String, String> extraHeaders) {
        try {
            return authorizedOnce(method, path, body, extraHeaders);
        } catch (PlatformSdkException e) {
            if (e.statusCode() == 401 && AccountSdk.get().refreshSession()) {
                Log.i(TAG, "token refreshed, retrying " + method + " " + path);
                // The retry re-reads the access token inside authorizedOnce, so it picks up the
                // refreshed one. It reuses the same extraHeaders map, so an Idempotency-Key is
                // identical on both attempts.
                return authorizedOnce(method, path, body, extraHeaders);
            }
            throw e;
        }
    }

    /** One authenticated attempt using whatever access token is currently stored. */
    private PlatformResponse authorizedOnce(String method, String path, String body,
                                             Map<String, String> extraHeaders) {
        String bearer = AccountSdk.get().tokens().accessToken();
        if (bearer == null || bearer.isEmpty()) {
            throw new AccountHttpException(401, "NO_SESSION", "not logged in", "", "", true);
        }
        // baseHeaders returns a fresh map each time, so adding Authorization here never carries
        // over to other requests. Extra headers are applied last and override any header with the
        // same name.
        Map<String, String> headers = baseHeaders(body != null);
        headers.put("Authorization", "Bearer " + bearer);
        if (extraHeaders != null) headers.putAll(extraHeaders);
        return send(method, path, body, headers, true);
    }

    private PlatformResponse unauthenticated(String method, String path, String body) {
        return send(method, path, body, baseHeaders(body != null), false);
    }

    /** Build the common JSON + platform header set. / 构建通用 JSON 头。 */
    private Map<String, String> baseHeaders(boolean hasBody) {
        PlatformSdkConfig config = AccountSdk.get().config();
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "application/json");
        // Content-Type is sent only when there is a body. GETs pass null, and empty-body POSTs
        // pass "{}" to keep it.
        if (hasBody) h.put("Content-Type", "application/json");
        h.put("X-Platform-Product-Id", config.productId());
        h.put("X-Platform-Client-Id", config.clientId());
        h.put("X-Platform-App-Id", config.appId());
        h.put("X-Platform-Installation-Id", config.installationId());
        h.put("X-Platform-Contract-Version", config.contractVersion());
        return h;
    }

    private PlatformResponse send(String method, String path, String body,
                                   Map<String, String> headers, boolean authenticated) {
        // Paths are relative with no leading slash and are resolved against the configured account
        // base.
        URI uri = AccountSdk.get().config().resolveAccountPath(path);
        // Redacted request trace: method/URI/headers + body with secrets
        // removed. Never the bearer token, never a raw password/OTP/JWT.
        Log.i(TAG, "--> " + method + " " + uri);
        Log.i(TAG, "    headers=" + redactHeaders(headers));
        if (body != null && !body.isEmpty()) Log.i(TAG, "    body=" + redactBody(body));

        PlatformResponse response = AccountSdk.get().http().execute(
                new PlatformRequest(method, uri, headers, body));
        int status = response.statusCode();
        String json = response.body();
        // Only 2xx succeeds. Redirect and other statuses throw like errors.
        if (status >= 200 && status < 300) {
            // Response logged with a defensive secret scrub.
            Log.i(TAG, "<-- " + status + " " + method + " " + path
                    + " respBody=" + redactBody(json));
            return response;
        }
        // Log failure detail to diagnose which credential/path/status is wrong.
        // safeField turns parse failures into null, so a non-JSON error body still yields an
        // exception. The defaults follow from that: for example, a bare 503 becomes code
        // "ACCOUNT_HTTP_503", which AccountErrors treats as a server error by its suffix.
        String code = safeField(json, "code");
        String message = safeField(json, "message");
        String requestId = safeField(json, "request_id");
        Log.e(TAG, "HTTP " + status + " " + method + " " + uri
                + " code=" + code + " request_id=" + requestId
                + " message=" + message + " sentBody=" + redactBody(body)
                + " respBody=" + json);
        throw new AccountHttpException(status,
                code == null ? "ACCOUNT_HTTP_" + status : code,
                message == null ? "account request failed" : message,
                requestId == null ? "" : requestId, "", authenticated);
    }

    // ---- Redaction helpers for logging ----

    /** Field names whose string values carry credentials/secrets and must never appear in full in logs. */
    private static final java.util.Set<String> SECRET_FIELDS =
            new java.util.HashSet<>(java.util.Arrays.asList(
                    "password", "new_password", "code", "captcha_token",
                    "access_token", "refresh_token", "id_token", "step_up_code",
                    "new_phone_code"));
    /** Field names whose values are phone numbers — masked to prefix + last-4. */
    private static final java.util.Set<String> PHONE_FIELDS =
            new java.util.HashSet<>(java.util.Arrays.asList("phone", "new_phone"));

    /**
     * Redacts secrets in a JSON body for safe logging: every value of a known secret
     * field is replaced by {@code <redacted:len=N>} (a length marker, never the value),
     * and every phone field by {@code PREFIX****LAST4 (len=N)}.
     *
     * <p>Uses a simple regex field/value scrub (the bodies are flat JSON); it does not
     * need to be a full JSON parser because we are purely post-processing a log string.
     */
    private static String redactBody(String body) {
        if (body == null || body.isEmpty()) return "<empty>";
        String out = body;
        // 1) secret fields: { "field": "VALUE" } -> { "field": "<redacted:len=N>" }
        for (String f : SECRET_FIELDS) {
            // The pattern requires the quoted key, so "code" does not match inside
            // "new_phone_code". Only string values are replaced. The length is of the escaped
            // text: a password a"b is logged as len=4.
            out = replaceStringField(out, f, v -> "<redacted:len=" + v.length() + ">");
        }
        // 2) phone fields -> masked
        for (String f : PHONE_FIELDS) {
            out = replaceStringField(out, f, AccountApi::maskPhone);
        }
        return out;
    }

    /** Replaces the string value of {@code field} in a flat JSON object with {@code valueFn(oldValue)}. */
    private static String replaceStringField(String json, String field, java.util.function.Function<String, String> valueFn) {
        // The value group also spans escaped characters such as \" inside the string.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "(\"" + java.util.regex.Pattern.quote(field) + "\"\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.)*)\"");
        java.util.regex.Matcher m = p.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Group 1 keeps the key, colon and spacing as they were. Only the value between the
            // quotes changes.
            String replacement = m.group(1) + "\"" + valueFn.apply(m.group(2)) + "\"";
            // quoteReplacement stops "$" and "\" in escaped values from being read as group
            // references by appendReplacement.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String maskPhone(String phone) {
        if (phone == null || phone.isEmpty()) return "<empty>";
        if (phone.length() <= 4) return "***";
        // For example, "+15550001234" becomes "+15****1234 (len=12)" and "5550001234" becomes
        // "5****1234 (len=10)". Values of four characters or fewer become "***".
        String prefix = phone.startsWith("+") && phone.length() >= 3 ? phone.substring(0, 3) : phone.substring(0, 1);
        String last4 = phone.substring(phone.length() - 4);
        return prefix + "****" + last4 + " (len=" + phone.length() + ")";
    }

    /** Logs headers but redacts the Authorization bearer to a length-only marker. */
    private static String redactHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return "{}";
        Map<String, String> masked = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            if ("Authorization".equalsIgnoreCase(name)) {
                // The count excludes the "Bearer " prefix and is clamped at 0 for shorter values.
                // The header name is matched case-insensitively.
                int len = value == null ? 0 : Math.max(0, value.length() - "Bearer ".length());
                masked.put(name, value == null ? "<null>" : "Bearer <redacted:len=" + len + ">");
            } else {
                masked.put(name, value);
            }
        }
        return masked.toString();
    }

    private static String safeField(String json, String field) {
        // Any RuntimeException from parsing maps to null, so error logging never throws on its
        // own.
        try { return PlatformJson.stringField(json, field); } catch (RuntimeException e) { return null; }
    }

    /**
     * An empty string counts as present and is returned over b.
     */
    private static String firstNonNull(String a, String b) { return a != null ? a : b; }
}
