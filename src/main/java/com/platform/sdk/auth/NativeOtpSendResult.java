/*
 * Holds the reply to an OTP send request, parsed from a JSON body by fromJson and validated in the
 * constructor. fromJson first passes the body and its five accepted key names to
 * requireAllowedKeys, then reads each field through PlatformJson. The constructor rejects blank
 * strings and a non-positive expiry, so every built instance has a challenge id, channel, masked
 * phone and an expiry of at least one.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativeOtpSendResult {
    private final String challengeId;
    private final String deliveryChannel;
    private final long expiresIn;
    /**
     * May be null: resend_after is read with longField rather than a required getter, and the
     * constructor does not check it.
     */
    private final Long resendAfter;
    private final String phoneMasked;

    NativeOtpSendResult(String challengeId, String deliveryChannel, long expiresIn, Long resendAfter, String phoneMasked) {
        this.challengeId = required(challengeId, "challengeId");
        this.deliveryChannel = required(deliveryChannel, "deliveryChannel");
        // Zero and negative values both throw; 1 is the smallest accepted value.
        if (expiresIn < 1) {
            throw new IllegalArgumentException("expiresIn must be positive");
        }
        this.expiresIn = expiresIn;
        this.resendAfter = resendAfter;
        this.phoneMasked = required(phoneMasked, "phoneMasked");
    }

    public String challengeId() {
        return challengeId;
    }

    public String deliveryChannel() {
        return deliveryChannel;
    }

    public long expiresIn() {
        return expiresIn;
    }

    public Long resendAfter() {
        return resendAfter;
    }

    public String phoneMasked() {
        return phoneMasked;
    }

    static NativeOtpSendResult fromJson(String body) {
        NativeAccountTokenPair.requireAllowedKeys(
                body,
                new String[]{
                        "challenge_id",
                        "delivery_channel",
                        "expires_in",
                        "resend_after",
                        "phone_masked"
                }
        );
        return new NativeOtpSendResult(
                PlatformJson.requiredString(body, "challenge_id"),
                PlatformJson.requiredString(body, "delivery_channel"),
                PlatformJson.requiredLong(body, "expires_in"),
                PlatformJson.longField(body, "resend_after"),
                PlatformJson.requiredString(body, "phone_masked")
        );
    }

    /**
     * A whitespace-only value counts as missing, so " " throws just as null does.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
