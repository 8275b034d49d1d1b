/*
 * Holds an immutable snapshot of an account's phone-product state, and its constructors reject
 * inconsistent combinations. The outer object's status must be "active" or "restricted". An active
 * snapshot must carry all four product projections (membership, credits and two prechecks), and a
 * restricted one must carry none. The nested Membership, Credits, Precheck and AutoRenewal types
 * each validate their own fields on construction, and the shared required helper trims strings and
 * rejects null or blank ones.
 */
package com.platform.sdk.phone.runtime;

import java.util.Objects;

public final class PhoneAccountOverview {

    /**
     * Stored trimmed by required, but the allowed-value check compares the argument as passed.
     */
    private final String status;
    private final String accountId;
    private final String lifecycleStatus;
    private final Membership membership;
    private final Credits credits;
    private final Precheck meetingRealtime;
    private final Precheck lobsterChat;
    private final String evaluatedAt;

    public PhoneAccountOverview(
            String status,
            String accountId,
            String lifecycleStatus,
            Membership membership,
            Credits credits,
            Precheck meetingRealtime,
            Precheck lobsterChat,
            String evaluatedAt
    ) {
        this.status = required(status, "status");
        // Compares the untrimmed argument, so " active" passes required but fails here; only the
        // exact strings "active" and "restricted" are accepted.
        if (!"active".equals(status) && !"restricted".equals(status)) {
            throw new IllegalArgumentException("status is invalid");
        }
        this.accountId = required(accountId, "accountId");
        this.lifecycleStatus = required(lifecycleStatus, "lifecycleStatus");
        // Active status needs every projection; for example, status "active" with null credits
        // throws.
        if ("active".equals(status)
                && (membership == null
                || credits == null
                || meetingRealtime == null
                || lobsterChat == null)) {
            throw new IllegalArgumentException(
                    "active overview requires membership, credits and prechecks"
            );
        }
        // Restricted status needs every projection to be null, so a restricted account cannot
        // carry product data, not even partly.
        if ("restricted".equals(status)
                && (membership != null
                || credits != null
                || meetingRealtime != null
                || lobsterChat != null)) {
            throw new IllegalArgumentException(
                    "restricted overview must omit product projections"
            );
        }
        this.membership = membership;
        this.credits = credits;
        this.meetingRealtime = meetingRealtime;
        this.lobsterChat = lobsterChat;
        // Validated after the projection rules, so a blank evaluatedAt is reported only once
        // status and projections agree.
        this.evaluatedAt = required(evaluatedAt, "evaluatedAt");
    }

    /**
     * Only AVAILABLE pairs with canAttempt true; Precheck enforces that the other three reasons
     * always mean the attempt is refused.
     */
    public enum PrecheckReason {
        AVAILABLE,
        NOT_ENTITLED,
        INSUFFICIENT_CREDITS,
        TEMPORARILY_UNAVAILABLE
    }

    /**
     * Requires productId to be exactly "phone", checked before trimming like status; tier, expiry
     * and auto-renewal are stored as given and may be null.
     */
    public static final class Membership {
        private final String productId;
        private final String activeTier;
        private final String expiresAt;
        private final AutoRenewal autoRenewal;

        public Membership(
                String productId,
                String activeTier,
                String expiresAt,
                AutoRenewal autoRenewal
        ) {
            this.productId = required(productId, "productId");
            if (!"phone".equals(productId)) {
                throw new IllegalArgumentException("membership product must be phone");
            }
            this.activeTier = activeTier;
            this.expiresAt = expiresAt;
            this.autoRenewal = autoRenewal;
        }

        public String productId() { return productId; }
        public String activeTier() { return activeTier; }
        public String expiresAt() { return expiresAt; }
        public AutoRenewal autoRenewal() { return autoRenewal; }
    }

    /**
     * Unlike Membership, productId is only required, not limited to phone. lowBalance is stored as
     * passed and is not derived from the counts or the threshold, so 90 available of 100 with
     * lowBalance true at a 10 percent threshold is accepted.
     */
    public static final class Credits {
        private final String productId;
        private final String creditPoolCode;
        private final long allocatedCredits;
        private final long availableCredits;
        private final long reservedCredits;
        private final int lowBalanceThresholdPercent;
        private final boolean lowBalance;
        private final String updatedAt;

        public Credits(
                String productId,
                String creditPoolCode,
                long allocatedCredits,
                long availableCredits,
                long reservedCredits,
                int lowBalanceThresholdPercent,
                boolean lowBalance,
                String updatedAt
        ) {
            this.productId = required(productId, "productId");
            this.creditPoolCode = required(creditPoolCode, "creditPoolCode");
            // Zero is allowed for every count and only negatives throw; no relation among
            // allocated, available and reserved is checked.
            if (allocatedCredits < 0L
                    || availableCredits < 0L
                    || reservedCredits < 0L) {
                throw new IllegalArgumentException("credit values must be non-negative");
            }
            // Inclusive range 1 to 100; 0 and 101 throw.
            if (lowBalanceThresholdPercent < 1
                    || lowBalanceThresholdPercent > 100) {
                throw new IllegalArgumentException("lowBalanceThresholdPercent is invalid");
            }
            this.allocatedCredits = allocatedCredits;
            this.availableCredits = availableCredits;
            this.reservedCredits = reservedCredits;
            this.lowBalanceThresholdPercent = lowBalanceThresholdPercent;
            this.lowBalance = lowBalance;
            this.updatedAt = required(updatedAt, "updatedAt");
        }

        public String productId() { return productId; }
        public String creditPoolCode() { return creditPoolCode; }
        public long allocatedCredits() { return allocatedCredits; }
        public long availableCredits() { return availableCredits; }
        public long reservedCredits() { return reservedCredits; }
        public int lowBalanceThresholdPercent() { return lowBalanceThresholdPercent; }
        public boolean lowBalance() { return lowBalance; }
        public String updatedAt() { return updatedAt; }
    }

    public static final class Precheck {
        private final boolean canAttempt;
        private final PrecheckReason reason;

        public Precheck(boolean canAttempt, PrecheckReason reason) {
            this.canAttempt = canAttempt;
            this.reason = Objects.requireNonNull(reason, "reason");
            // canAttempt must equal reason == AVAILABLE: (true, AVAILABLE) and (false,
            // NOT_ENTITLED) pass, while (true, INSUFFICIENT_CREDITS) and (false, AVAILABLE) throw.
            // A null reason throws NullPointerException first, before this check.
            if (canAttempt != (reason == PrecheckReason.AVAILABLE)) {
                throw new IllegalArgumentException(
                        "available precheck must be the only attemptable state"
                );
            }
        }

        public boolean canAttempt() { return canAttempt; }
        public PrecheckReason reason() { return reason; }
    }

    /**
     * status, skuId and currency are required and stored trimmed; nextChargeAt may be null.
     */
    public static final class AutoRenewal {
        private final String status;
        private final String skuId;
        private final String nextChargeAt;
        private final double amount;
        private final String currency;

        public AutoRenewal(
                String status,
                String skuId,
                String nextChargeAt,
                double amount,
                String currency
        ) {
            this.status = required(status, "status");
            this.skuId = required(skuId, "skuId");
            this.nextChargeAt = nextChargeAt;
            // isFinite rejects NaN and both infinities, and negative amounts throw while 0.0 is
            // allowed; amount < 0.0 alone would let NaN through, because every comparison with NaN
            // is false.
            if (!Double.isFinite(amount) || amount < 0.0D) {
                throw new IllegalArgumentException("amount is invalid");
            }
            this.amount = amount;
            this.currency = required(currency, "currency");
        }

        public String status() { return status; }
        public String skuId() { return skuId; }
        public String nextChargeAt() { return nextChargeAt; }
        public double amount() { return amount; }
        public String currency() { return currency; }
    }

    public String status() { return status; }
    public String accountId() { return accountId; }
    public String lifecycleStatus() { return lifecycleStatus; }
    public Membership membership() { return membership; }
    public Credits credits() { return credits; }
    public Precheck meetingRealtime() { return meetingRealtime; }
    public Precheck lobsterChat() { return lobsterChat; }
    public String evaluatedAt() { return evaluatedAt; }

    /**
     * Shared by the outer and the nested classes; returns the trimmed text.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
