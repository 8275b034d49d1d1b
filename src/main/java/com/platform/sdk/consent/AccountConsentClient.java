/*
 * Wraps the account consent HTTP endpoints. Registry and policy reads go through executePublic,
 * which sends only the plain JSON headers; current states and decision submissions go through
 * execute, which adds an access token and attestation headers. Every request carries the
 * configured product id, either in the query or in the body. Every response must pass
 * requireSuccess before it is parsed, so a non-2xx status becomes a PlatformSdkException and
 * nothing is parsed. JSON arrays arrive from ConsentJson as one JSON text per element, and each is
 * mapped field by field into a model object.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client for the public consent registry and account consent state/decisions.
 */
public final class AccountConsentClient {
    /**
     * Supplies the product id, path resolution and header building for every request.
     */
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    /**
     * Asked for a token on each authenticated call rather than once, so whatever token the
     * provider currently holds is used.
     */
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    /**
     * Collaborators are stored as given; a null one only fails when a method that uses it runs,
     * such as accessTokens on current or decide.
     */
    public AccountConsentClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            PlatformAccessTokenProvider accessTokens,
            PlatformAppAttestationProvider attestation
    ) {
        this.config = config;
        this.http = http;
        this.accessTokens = accessTokens;
        this.attestation = attestation;
    }

    /**
     * Lists public consent registry entries for the configured product.
     */
    public List<AccountConsentRegistryItem> registry() {
        // Public call with no token; the product id goes through enc before it is put into the
        // query string.
        PlatformResponse response = executePublic("GET", "v1/consents/registry?product_id=" + enc(config.productId()));
        List<AccountConsentRegistryItem> items = new ArrayList<>();
        // Map response JSON to domain models; optional fields that are absent become empty strings.
        for (String item : ConsentJson.objectArray(response.body(), "items")) {
            // Items keep the order of the response array, and an empty array yields an empty list.
            items.add(new AccountConsentRegistryItem(
                    ConsentJson.requiredString(item, "product_id"),
                    ConsentJson.requiredString(item, "scope"),
                    ConsentJson.requiredString(item, "consent_code"),
                    ConsentJson.requiredString(item, "policy_version"),
                    ConsentJson.requiredString(item, "title"),
                    ConsentJson.requiredString(item, "policy_body"),
                    ConsentJson.requiredString(item, "policy_body_sha256"),
                    ConsentJson.requiredString(item, "effective_at"),
                    ConsentJson.requiredBoolean(item, "required"),
                    ConsentJson.requiredString(item, "status"),
                    ConsentJson.stringField(item, "published_at"),
                    ConsentJson.stringField(item, "deactivated_at")
            ));
        }
        // A new mutable list is built on each call.
        return items;
    }

    /**
     * Loads the authenticated account's current consent states.
     */
    public List<AccountConsentCurrent> current() {
        // The GET sends an empty body; parsing is shared with decide through parseCurrent, here
        // reading the "consents" array.
        PlatformResponse response = execute("GET", "v1/consents/current?product_id=" + enc(config.productId()), "");
        return parseCurrent(response.body(), "consents");
    }

    /**
     * Submits consent decisions and returns the resulting current states.
     */
    public AccountConsentDecisionResult decide(List<AccountConsentDecision> decisions) {
        // Rejected before any token is fetched or request is sent.
        if (decisions == null || decisions.isEmpty()) {
            throw new IllegalArgumentException("decisions are required");
        }
        // Encode each decision as a JSON object; source is omitted only when empty.
        StringBuilder body = new StringBuilder();
        // JSON is built by hand, so every string value passes through escape to keep quotes or
        // backslashes in values from breaking the structure.
        body.append("{\"decisions\":[");
        for (int index = 0; index < decisions.size(); index++) {
            // Puts a comma before every object except the first; two decisions produce
            // {"decisions":[{...},{...}]}.
            if (index > 0) {
                body.append(',');
            }
            AccountConsentDecision item = decisions.get(index);
            // product_id comes from config, not from the decision, so every decision in one call
            // targets the configured product.
            body.append("{\"product_id\":\"").append(ConsentJson.escape(config.productId())).append("\"")
                    .append(",\"scope\":\"").append(ConsentJson.escape(item.scope())).append("\"")
                    .append(",\"consent_code\":\"").append(ConsentJson.escape(item.consentCode())).append("\"")
                    .append(",\"policy_version\":\"").append(ConsentJson.escape(item.policyVersion())).append("\"")
                    .append(",\"decision\":\"").append(ConsentJson.escape(item.decision())).append("\"");
            // source is never null here because the AccountConsentDecision constructor maps null
            // to an empty string.
            if (!item.source().isEmpty()) {
                body.append(",\"source\":\"").append(ConsentJson.escape(item.source())).append("\"");
            }
            body.append('}');
        }
        body.append("]}");
        // The one response body is read twice: once for the "decisions" array and once, through
        // parseCurrent, for the "current" array.
        PlatformResponse response = execute("POST", "v1/consents/decisions", body.toString());
        List<AccountConsentRecordedDecision> decided = new ArrayList<>();
        for (String item : ConsentJson.objectArray(response.body(), "decisions")) {
            decided.add(new AccountConsentRecordedDecision(
                    ConsentJson.requiredString(item, "decision_id"),
                    ConsentJson.requiredString(item, "account_id"),
                    ConsentJson.requiredString(item, "product_id"),
                    ConsentJson.requiredString(item, "scope"),
                    ConsentJson.requiredString(item, "consent_code"),
                    ConsentJson.requiredString(item, "policy_version"),
                    ConsentJson.requiredString(item, "decision"),
                    ConsentJson.requiredString(item, "decided_at"),
                    ConsentJson.stringField(item, "revoked_at")
            ));
        }
        // AccountConsentDecisionResult copies both lists into unmodifiable ones.
        return new AccountConsentDecisionResult(decided, parseCurrent(response.body(), "current"));
    }

    /**
     * Reads the public user-agreement policy entry.
     */
    public AccountConsentRegistryItem getUserAgreementPolicy() {
        // Passes the one pair that getPolicy maps to the user-agreement endpoint.
        return getPolicy("legal", "user_agreement");
    }

    /**
     * Reads the public privacy-policy entry.
     */
    public AccountConsentRegistryItem getPrivacyPolicy() {
        // Passes the one pair that getPolicy maps to the privacy endpoint.
        return getPolicy("privacy", "privacy_policy");
    }

    /**
     * Reads a supported public policy by its category and name.
     */
    public AccountConsentRegistryItem getPolicy(String category, String policyName) {
        PlatformResponse response;
        // Matching is exact and case-sensitive; a null category or name fails both equals checks
        // and reaches the throw.
        if ("legal".equals(category) && "user_agreement".equals(policyName)) {
            response = executePublic("GET", "v1/policies/user-agreement?product_id=" + enc(config.productId()));
        } else if ("privacy".equals(category) && "privacy_policy".equals(policyName)) {
            response = executePublic("GET", "v1/policies/privacy?product_id=" + enc(config.productId()));
        } else {
            // Thrown before any request is sent.
            throw new IllegalArgumentException("unsupported policy");
        }
        // Expects the entry under an "item" object rather than an array.
        return parsePolicy(response.body());
    }

    /**
     * field names the array to read, either "consents" for current or "current" for decide.
     */
    private List<AccountConsentCurrent> parseCurrent(String body, String field) {
        List<AccountConsentCurrent> items = new ArrayList<>();
        for (String item : ConsentJson.objectArray(body, field)) {
            items.add(new AccountConsentCurrent(
                    ConsentJson.requiredString(item, "account_id"),
                    ConsentJson.requiredString(item, "product_id"),
                    ConsentJson.requiredString(item, "scope"),
                    ConsentJson.requiredString(item, "consent_code"),
                    ConsentJson.requiredString(item, "policy_version"),
                    ConsentJson.requiredString(item, "decision"),
                    ConsentJson.requiredString(item, "decision_id"),
                    ConsentJson.requiredString(item, "updated_at"),
                    ConsentJson.stringField(item, "revoked_at")
            ));
        }
        return items;
    }

    private AccountConsentRegistryItem parsePolicy(String body) {
        // Same field mapping as registry, applied to a single object.
        String item = ConsentJson.requiredObject(body, "item");
        return new AccountConsentRegistryItem(
                ConsentJson.requiredString(item, "product_id"),
                ConsentJson.requiredString(item, "scope"),
                ConsentJson.requiredString(item, "consent_code"),
                ConsentJson.requiredString(item, "policy_version"),
                ConsentJson.requiredString(item, "title"),
                ConsentJson.requiredString(item, "policy_body"),
                ConsentJson.requiredString(item, "policy_body_sha256"),
                ConsentJson.requiredString(item, "effective_at"),
                ConsentJson.requiredBoolean(item, "required"),
                ConsentJson.requiredString(item, "status"),
                ConsentJson.stringField(item, "published_at"),
                ConsentJson.stringField(item, "deactivated_at")
        );
    }

    /**
     * The operation label is "consent." plus the lowercased method, for example "consent.post" for
     * decide.
     */
    private PlatformResponse execute(String method, String path, String body) {
        Map<String, String> headers = PlatformRequestHeaders.authenticatedJson(
                config,
                accessTokens.accessToken(),
                attestation,
                "consent." + method.toLowerCase()
        );
        // The body string is sent as given, including the empty string that current passes for its
        // GET.
        PlatformResponse response = http.execute(new PlatformRequest(method, config.resolveAccountPath(path), headers, body));
        requireSuccess(response);
        return response;
    }

    /**
     * Sends no token or attestation, and always an empty body.
     */
    private PlatformResponse executePublic(String method, String path) {
        PlatformResponse response = http.execute(new PlatformRequest(
                method,
                config.resolveAccountPath(path),
                PlatformRequestHeaders.json(config),
                ""
        ));
        requireSuccess(response);
        return response;
    }

    private void requireSuccess(PlatformResponse response) {
        // Accepts only 200 to 299; for example, 204 passes, while 304 throws with code
        // "CONSENT_HTTP_304". The response body is not copied into the exception.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(response.statusCode(), "CONSENT_HTTP_" + response.statusCode(), "Account Consent request failed", "", "");
        }
    }

    /**
     * Applied to query values only; JSON body values use ConsentJson.escape instead.
     */
    private static String enc(String value) {
        return PlatformUrlEncoding.formComponent(value);
    }
}
