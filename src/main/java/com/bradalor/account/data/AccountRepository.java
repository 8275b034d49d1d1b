package com.bradalor.account.data;

import android.util.Log;

import com.platform.sdk.auth.NativeAccountAuthResult;
import com.platform.sdk.auth.NativeAccountClient;
import com.platform.sdk.auth.NativeAccountResultParser;
import com.platform.sdk.auth.NativeAccountTokenPair;
import com.platform.sdk.auth.NativePasswordResetResult;

import java.util.List;
import java.util.UUID;

/**
 * Native-account repository. Login, password, profile, phone rebind, session and deletion calls go
 * through {@link AccountApi}; logout goes through the SDK {@link NativeAccountClient}. Tokens returned
 * by auth calls are persisted in the {@link AccountTokenStore}; the nickname is also cached locally
 * in {@link LocalProfileStore}.
 */
public final class AccountRepository {

    /**
     * Eager singleton that holds no state. Every method reaches AccountSdk.get(), so
     * AccountSdk.init must have run first, or the call throws IllegalStateException.
     */
    private static final AccountRepository INSTANCE = new AccountRepository();

    public static AccountRepository get() {
        return INSTANCE;
    }

    private AccountRepository() {
    }

    private NativeAccountClient account() {
        return AccountSdk.get().account();
    }

    /** Placeholder captcha token sent with OTP requests. */
    private static final String CAPTCHA_TOKEN_PLACEHOLDER = "dev-no-captcha";

    // ---- OTP login ----

    /** Sends the SMS code; returns the challenge id. */
    public String sendLoginOtp(String rawPhone) {
        // Every phone-taking method converts the raw input the same way, so the send and verify
        // calls for one challenge carry the same number.
        String e164 = PhoneNumbers.toE164(rawPhone);
        return AccountApi.get().sendOtp(e164, "login", CAPTCHA_TOKEN_PLACEHOLDER);
    }

    /** Verifies the SMS code. The auth result may request forced password setup or MFA. */
    public NativeAccountAuthResult verifyLoginOtp(String rawPhone, String challengeId, String otp) {
        String e164 = PhoneNumbers.toE164(rawPhone);
        NativeAccountAuthResult result = NativeAccountResultParser.authResult(
                AccountApi.get().verifyOtp(e164, challengeId, otp, "login"));
        // Diagnostic: log what verify-otp returned.
        Log.i("AccountSdk", "verifyLoginOtp ok: requiresPasswordSetup="
                + result.requiresPasswordSetup() + " nextAction=" + result.nextAction()
                + " mfaRequired=" + result.mfaRequired()
                + " hasTokens=" + (result.tokens() != null));
        // Tokens are saved only when the result carries them. A result asking for password setup
        // or MFA may carry none, and then the stored session stays as it was.
        persistTokens(result);
        return result;
    }

    // ---- Account security ----

    /** Password login (account mode). */
    public NativeAccountAuthResult loginWithPassword(String rawPhone, String password) {
        String e164 = PhoneNumbers.toE164(rawPhone);
        NativeAccountAuthResult result = NativeAccountResultParser.authResult(
                AccountApi.get().loginWithPassword(e164, password));
        persistTokens(result);
        return result;
    }

    /**
     * Sets the login password for the current session. Requires a stored access token (from the OTP
     * verify) and sends a client-generated idempotency key.
     */
    public void setupPassword(String newPassword) {
        // Fail locally when there is no session instead of sending an unauthenticated request.
        String accessToken = AccountSdk.get().tokens().accessToken();
        // An empty token counts as no session, the same rule isLoggedIn uses.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalStateException("no session; OTP verify must run before password setup");
        }
        // A new key is generated on every call, so calling setupPassword twice sends two different
        // keys.
        String idempotencyKey = UUID.randomUUID().toString();
        NativeAccountAuthResult result = NativeAccountResultParser.authResult(
                AccountApi.get().setupPassword(newPassword, idempotencyKey));
        Log.i("AccountSdk", "setupPassword ok: nextAction=" + result.nextAction()
                + " requiresPasswordSetup=" + result.requiresPasswordSetup()
                + " hasTokens=" + (result.tokens() != null));
        persistTokens(result);
    }

    // ---- Password reset ----

    /** Sends the password-reset SMS (purpose=password_reset). Returns the challenge id. */
    public String sendResetOtp(String rawPhone) {
        String e164 = PhoneNumbers.toE164(rawPhone);
        String challengeId = AccountApi.get().sendOtp(e164, "password_reset", CAPTCHA_TOKEN_PLACEHOLDER);
        Log.i("AccountSdk", "sendResetOtp ok: hasChallengeId="
                + (challengeId != null && !challengeId.isEmpty()));
        return challengeId;
    }

    /**
     * Resets the password with the SMS code. Returned tokens are stored; if the result carries no
     * tokens, the local session is cleared.
     */
    public NativePasswordResetResult resetPassword(String rawPhone, String challengeId, String otp,
                                                   String newPassword) {
        String e164 = PhoneNumbers.toE164(rawPhone);
        NativePasswordResetResult result = NativeAccountResultParser.passwordResetResult(
                AccountApi.get().resetPassword(e164, challengeId, otp, newPassword));
        Log.i("AccountSdk", "resetPassword ok: reset=" + result.reset()
                + " hasTokens=" + (result.tokens() != null));
        // A reset without tokens clears the stored session. persistTokens would keep the old
        // session in that case.
        NativeAccountTokenPair tokens = result.tokens();
        if (tokens != null) {
            AccountSdk.get().tokens().save(tokens, result.accountId(), result.endpointId());
        } else {
            AccountSdk.get().tokens().clear();
        }
        return result;
    }

    // ---- Profile ----

    public AccountProfile getMe() {
        return AccountApi.get().getMe();
    }

    public String getPhoneMasked() {
        return AccountApi.get().getPhoneMasked();
    }

    public void updateNickname(String nickname) {
        // The server is updated first. If this throws, the local cache is not written.
        AccountApi.get().updateDisplayName(nickname);
        // Local cache of the nickname, keyed by account id.
        String accountId = AccountSdk.get().tokens().accountId();
        // Without a stored account id there is no cache key, so only the server copy changes.
        if (accountId != null && !accountId.isEmpty()) {
            LocalProfileStore.get(AccountSdk.get().appContext()).saveNickname(accountId, nickname);
        }
    }

    public void updateGender(String gender) {
        AccountApi.get().updateGender(gender);
    }

    public void updateBirthDate(String birthDate) {
        AccountApi.get().updateBirthDate(birthDate);
    }

    // ---- Session ----

    public void logout() {
        // The tokens are read before the call. The finally block clears them even when logout
        // throws, and the exception still reaches the caller.
        String accessToken = AccountSdk.get().tokens().accessToken();
        String refreshToken = AccountSdk.get().tokens().refreshToken();
        try {
            account().logout(accessToken, refreshToken, false);
        } finally {
            // Always wipe the local tokens, even if the logout call fails.
            AccountSdk.get().tokens().clear();
        }
    }

    // ---- Phone change (rebind) ----

    /** Sends a step-up code to the current phone for the phone change; returns its challenge id. */
    public String issueRebindStepUp() {
        return AccountApi.get().issueRebindStepUp();
    }

    /** Sends the verification SMS for the phone-change flow. */
    public String sendRebindOtp(String rawPhone) {
        String e164 = PhoneNumbers.toE164(rawPhone);
        return AccountApi.get().sendRebindOtp(e164);
    }

    /** Submits the phone change; on success the local session is cleared. */
    public void rebindPhone(String stepUpChallengeId, String stepUpCode, String newRawPhone,
                            String newPhoneChallengeId, String newPhoneCode) {
        String newE164 = PhoneNumbers.toE164(newRawPhone);
        // The session is cleared only after the rebind call returns. If the call throws, the
        // session is kept.
        AccountApi.get().rebindPhone(stepUpChallengeId, stepUpCode, newE164, newPhoneChallengeId,
                newPhoneCode);
        AccountSdk.get().tokens().clear();
    }

    // ---- Login-device (session) management ----

    public List<AccountSession> listSessions() {
        return AccountSession.parseList(AccountApi.get().listSessionsJson());
    }

    public void revokeSession(String sessionId) {
        AccountApi.get().revokeSession(sessionId, null);
    }

    // ---- Account deletion ----

    public String deletionStatusJson() {
        return AccountApi.get().deletionStatusJson();
    }

    public void requestDeletion(String password) {
        // This clear runs only if the request returned normally. A failed request keeps the
        // session.
        AccountApi.get().requestDeletion(password);
        // Drop the local session after the deletion request.
        AccountSdk.get().tokens().clear();
    }

    public void cancelDeletion() {
        AccountApi.get().cancelDeletion();
    }

    // ---- helpers ----

    private void persistTokens(NativeAccountAuthResult result) {
        // Null tokens leave the store untouched. This helper never clears.
        NativeAccountTokenPair tokens = result.tokens();
        if (tokens != null) {
            AccountSdk.get().tokens().save(tokens, result.accountId(), result.endpointId());
        }
    }
}
