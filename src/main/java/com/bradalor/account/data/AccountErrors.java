package com.bradalor.account.data;

import android.content.Context;
import android.text.TextUtils;

import com.bradalor.account.R;

import java.util.Locale;

/**
 * Maps a BFF/server error code to a localized, user-facing tip string.
 *
 * <p>Strategy: codes relevant to the user's immediate action get a dedicated tip;
 * everything else falls back to the caller's two-line action failure text, filled
 * with either a short server message or the explicit unknown-error tip.
 */
public final class AccountErrors {

    /** Longest server message still shown as the reason. */
    private static final int MAX_REASON_LENGTH = 40;

    /**
     * The scene only changes the result for the "unauthorized" code.
     */
    public enum Scene {
        PASSWORD_LOGIN,
        OTP_SEND,
        OTP_VERIFY,
        GENERIC,
    }

    private AccountErrors() {}

    /**
     * @param scene     where the failure occurred (drives 401 disambiguation)
     * @param errorCode error code from the server, or a network-layer marker
     * @param message   server message — used only as a short fallback reason
     * @param fallbackResId two-line action failure format string resource
     */
    public static String tip(
            Context context,
            Scene scene,
            String errorCode,
            String message,
            int fallbackResId) {
        // Network-layer markers take precedence.
        if (AccountTasks.isNoNetwork(errorCode)) {
            // Network and session markers are checked before anything else, so they win over every
            // server code.
            return context.getString(R.string.tip_no_network);
        }
        if (AccountTasks.isSessionExpired(errorCode)) {
            return context.getString(R.string.tip_session_expired);
        }
        if (AccountTasks.isServerUnreachable(errorCode)) {
            return twoLine(context, fallbackResId, context.getString(R.string.tip_server_unreachable));
        }
        if (AccountTasks.isServerTimeout(errorCode)) {
            return twoLine(context, fallbackResId, context.getString(R.string.tip_server_timeout));
        }
        // With no code, the result is the fallback text with a short message or the unknown-error
        // tip.
        if (errorCode == null) {
            // No structured code available at all — fall back to scene defaults.
            return unmapped(context, fallbackResId, message);
        }

        // Code comparisons below are case-insensitive.
        if ("PHONE_REBIND_COOLDOWN".equalsIgnoreCase(errorCode)) {
            return context.getString(R.string.tip_phone_rebind_cooldown);
        }

        // This matches the "ACCOUNT_HTTP_429" default that AccountApi builds when a 429 body has
        // no code.
        if (isRateLimited(errorCode)) {
            return twoLine(context, fallbackResId, context.getString(R.string.tip_too_frequent));
        }

        if (isServerError(errorCode)) {
            return twoLine(context, fallbackResId, context.getString(R.string.tip_server_error));
        }

        // Dedicated tips for the OTP send/verify provider failure codes.
        if ("OTP_DELIVERY_FAILED".equalsIgnoreCase(errorCode)) {
            return context.getString(R.string.tip_otp_delivery_failed);
        }
        if ("OTP_VERIFY_PROVIDER_FAILED".equalsIgnoreCase(errorCode)) {
            return context.getString(R.string.tip_otp_verify_failed);
        }

        // Consent gate: the server requires the user to have agreed to the
        // consent documents.
        if ("consent_required".equalsIgnoreCase(errorCode)) {
            return context.getString(R.string.tip_consent_required);
        }

        // Per-code dispatch, refined by the message text where needed.
        if ("bad_request".equalsIgnoreCase(errorCode) && isPhoneFormatMessage(message)) {
            return context.getString(R.string.tip_phone_invalid);
        }
        if ("validation_error".equalsIgnoreCase(errorCode)
                && isDisplayNameMessage(message)) {
            return context.getString(R.string.nickname_invalid_tip);
        }
        if ("gone".equalsIgnoreCase(errorCode)) {
            return context.getString(R.string.tip_code_invalid);
        }
        if ("not_found".equalsIgnoreCase(errorCode)) {
            return context.getString(R.string.tip_account_not_found);
        }
        if ("unauthorized".equalsIgnoreCase(errorCode)) {
            return unauthorizedTip(context, scene, fallbackResId, message);
        }
        return unmapped(context, fallbackResId, message);
    }

    private static String unauthorizedTip(
            Context context, Scene scene, int fallbackResId, String message) {
        // Only password login and OTP verify have a dedicated 401 tip; the other scenes use the
        // generic fallback.
        switch (scene) {
            case PASSWORD_LOGIN:
                return context.getString(R.string.tip_password_login_invalid);
            case OTP_VERIFY:
                return context.getString(R.string.tip_code_invalid);
            case OTP_SEND:
            case GENERIC:
            default:
                return unmapped(context, fallbackResId, message);
        }
    }

    private static boolean isPhoneFormatMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("phone") || lower.contains("e.164");
    }

    private static boolean isDisplayNameMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("displayname")
                || lower.contains("display_name")
                || lower.contains("nickname");
    }

    private static String unmapped(Context context, int fallbackResId, String reason) {
        return twoLine(context, fallbackResId, reasonOrUnknown(context, reason));
    }

    /** Formats the fallback resource with the reason. */
    private static String twoLine(Context context, int fallbackResId, String reason) {
        // fallbackResId must be a format string that takes exactly one argument, the reason.
        return context.getString(fallbackResId, reason);
    }

    /** Returns the raw message if short enough to render; otherwise the generic placeholder. */
    private static String reasonOrUnknown(Context context, String reason) {
        // Empty messages and messages over 40 characters both become the unknown-error tip. A
        // 41-character message is never shown.
        if (TextUtils.isEmpty(reason) || reason.length() > MAX_REASON_LENGTH) {
            return context.getString(R.string.tip_unknown_error);
        }
        return reason;
    }

    /** True for a code ending in a 5xx status suffix (500/502/503/504). */
    private static boolean isServerError(String errorCode) {
        // "ACCOUNT_HTTP_502" matches, while 501 and 505 do not.
        return errorCode.endsWith("_500")
                || errorCode.endsWith("_502")
                || errorCode.endsWith("_503")
                || errorCode.endsWith("_504");
    }

    /** True for any rate-limit style code: a {@code _429} suffix, rate_limited /
     *  too_many_requests (case-insensitive), or any code containing RATE_LIMIT. */
    private static boolean isRateLimited(String errorCode) {
        return errorCode.endsWith("_429")
                || "rate_limited".equalsIgnoreCase(errorCode)
                || "too_many_requests".equalsIgnoreCase(errorCode)
                || errorCode.toUpperCase(Locale.ROOT).contains("RATE_LIMIT");
    }
}
