/*
 * Defines the read-only data carriers for the commerce SDK: catalog products and prices, orders
 * and payments, payment preparation for several channels, verifications and restores,
 * subscriptions, membership snapshots and quotes, and wallet balances and history. Every type is a
 * final static nested class whose private final fields are set once by a package-private
 * constructor and read through same-named accessors, so only code in this package can build them.
 * Larger types are composed from smaller ones: Catalog holds Products, Product holds Prices and
 * ChannelMappings, WalletSummary holds WalletMembership and WalletBuckets, and WalletHistoryPage
 * holds WalletHistoryItems. Every list field passes through the shared immutable helper, and no
 * type has a setter, so none of these objects can be changed through this code after construction.
 * No state is shared between instances and no call order is required; the constructors only store
 * what they are given and never validate, parse or derive values.
 */
package com.platform.sdk.commerce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts only as a namespace, so callers name the models as CommerceModels.Order,
 * CommerceModels.Payment and so on.
 */
public final class CommerceModels {
    /**
     * Private and empty so the outer class is never instantiated; only the nested types carry
     * data.
     */
    private CommerceModels() {
    }

    /**
     * Copies the list into a new ArrayList and wraps that copy as unmodifiable, so the model keeps
     * a snapshot. Later changes to the caller's list do not show through, and any mutator on the
     * returned list throws UnsupportedOperationException. A null list makes the ArrayList copy
     * constructor throw NullPointerException, so every constructor that calls this rejects a null
     * list. Null elements are kept, and elements are shared rather than copied. Example: pass a
     * two-item list, then clear it, and the model's list still has size 2.
     */
    private static <T> List<T> immutable(List<T> items) {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Holds the values a WeChat Pay client call needs, exactly as passed in; nothing is formatted,
     * checked or computed here.
     */
    public static final class WeChatPayRequest {
        private final String appId;
        private final String partnerId;
        private final String prepayId;
        /**
         * Named packageValue because package is a reserved word in Java and cannot be used as a
         * field name.
         */
        private final String packageValue;
        private final String nonce;
        /**
         * Kept as a String, so no numeric conversion or range check is applied to it.
         */
        private final String timestamp;
        /**
         * Stored verbatim; this class neither computes it nor checks it against the other six
         * fields.
         */
        private final String signature;

        /**
         * All seven parameters are Strings, so swapping two arguments still compiles; callers must
         * keep this exact order.
         */
        WeChatPayRequest(String appId, String partnerId, String prepayId, String packageValue, String nonce, String timestamp, String signature) {
            this.appId = appId;
            this.partnerId = partnerId;
            this.prepayId = prepayId;
            this.packageValue = packageValue;
            this.nonce = nonce;
            this.timestamp = timestamp;
            this.signature = signature;
        }

        public String appId() {
            return appId;
        }

        public String partnerId() {
            return partnerId;
        }

        public String prepayId() {
            return prepayId;
        }

        public String packageValue() {
            return packageValue;
        }

        public String nonce() {
            return nonce;
        }

        public String timestamp() {
            return timestamp;
        }

        public String signature() {
            return signature;
        }
    }

    /**
     * Stores account-wide credit totals next to per-bucket detail in buckets. The totals are not
     * derived from the buckets and nothing checks that they match the bucket sums, so any
     * consistency between them comes only from whatever built the object.
     */
    public static final class WalletSummary {
        private final String productId;
        private final String creditPoolCode;
        private final WalletMembership membership;
        private final WalletBuckets buckets;
        /**
         * Credit counts are plain longs with no sign or range check; any relation between
         * allocated, available and reserved is left to the data source.
         */
        private final long allocatedCredits;
        private final long availableCredits;
        private final long reservedCredits;
        /**
         * A percentage held as a long. lowBalance is a separate stored flag and is never
         * recomputed from it: with a threshold of 20 and 10 of 100 credits available, this object
         * still reports whatever lowBalance the constructor received.
         */
        private final long lowBalanceThresholdPercent;
        private final boolean lowBalance;
        /**
         * Kept as a String; no date parsing happens here, so a malformed value is only noticed by
         * the code that reads it.
         */
        private final String updatedAt;

        /**
         * The three credit longs and the threshold long sit next to each other, so a misordered
         * argument still compiles; keep allocated, available, reserved, threshold in that order.
         */
        WalletSummary(String productId, String creditPoolCode, WalletMembership membership, WalletBuckets buckets,
                      long allocatedCredits, long availableCredits, long reservedCredits,
                      long lowBalanceThresholdPercent, boolean lowBalance, String updatedAt) {
            this.productId = productId;
            this.creditPoolCode = creditPoolCode;
            this.membership = membership;
            this.buckets = buckets;
            this.allocatedCredits = allocatedCredits;
            this.availableCredits = availableCredits;
            this.reservedCredits = reservedCredits;
            this.lowBalanceThresholdPercent = lowBalanceThresholdPercent;
            this.lowBalance = lowBalance;
            this.updatedAt = updatedAt;
        }

        public String productId() {
            return productId;
        }

        public String creditPoolCode() {
            return creditPoolCode;
        }

        public WalletMembership membership() {
            return membership;
        }

        public WalletBuckets buckets() {
            return buckets;
        }

        public long allocatedCredits() {
            return allocatedCredits;
        }

        public long availableCredits() {
            return availableCredits;
        }

        public long reservedCredits() {
            return reservedCredits;
        }

        public long lowBalanceThresholdPercent() {
            return lowBalanceThresholdPercent;
        }

        public boolean lowBalance() {
            return lowBalance;
        }

        public String updatedAt() {
            return updatedAt;
        }
    }

    /**
     * Splits one history item's credit change across the same four source names used by
     * WalletBuckets, but as plain longs rather than WalletBucket objects. Nothing checks that the
     * four values add up to the item's deltaCredits.
     */
    public static final class WalletSourceBreakdown {
        private final long giftLlm;
        private final long giftMeeting;
        private final long subscriptionShared;
        private final long topupShared;

        WalletSourceBreakdown(long giftLlm, long giftMeeting, long subscriptionShared, long topupShared) {
            this.giftLlm = giftLlm;
            this.giftMeeting = giftMeeting;
            this.subscriptionShared = subscriptionShared;
            this.topupShared = topupShared;
        }

        public long giftLlm() {
            return giftLlm;
        }

        public long giftMeeting() {
            return giftMeeting;
        }

        public long subscriptionShared() {
            return subscriptionShared;
        }

        public long topupShared() {
            return topupShared;
        }
    }

    /**
     * Pairs a tier name with its end time, both kept as given Strings without parsing.
     */
    public static final class WalletMembership {
        private final String tier;
        private final String effectiveEnd;

        WalletMembership(String tier, String effectiveEnd) {
            this.tier = tier;
            this.effectiveEnd = effectiveEnd;
        }

        public String tier() {
            return tier;
        }

        public String effectiveEnd() {
            return effectiveEnd;
        }
    }

    /**
     * Holds one page of wallet history. pageSize is stored as given and is not compared with
     * items().size(), so a page reporting 20 may carry 5 items.
     */
    public static final class WalletHistoryPage {
        private final String historyType;
        private final long retentionDays;
        private final long pageSize;
        private final List<WalletHistoryItem> items;
        /**
         * Opaque to this class; whatever the constructor received, null included, is returned
         * unchanged.
         */
        private final String nextPageToken;

        WalletHistoryPage(String historyType, long retentionDays, long pageSize, List<WalletHistoryItem> items,
                          String nextPageToken) {
            this.historyType = historyType;
            this.retentionDays = retentionDays;
            this.pageSize = pageSize;
            // Taken as a snapshot through immutable. A null list throws here, so a page with no
            // entries must be built from an empty list.
            this.items = immutable(items);
            this.nextPageToken = nextPageToken;
        }

        public String historyType() {
            return historyType;
        }

        public long retentionDays() {
            return retentionDays;
        }

        public long pageSize() {
            return pageSize;
        }

        /**
         * Returns the unmodifiable snapshot itself, so every call yields the same list and
         * attempts to add or remove throw UnsupportedOperationException.
         */
        public List<WalletHistoryItem> items() {
            return items;
        }

        public String nextPageToken() {
            return nextPageToken;
        }
    }

    /**
     * Holds one ledger entry. Its historyType is independent of the enclosing page's historyType,
     * and nothing checks that the two agree.
     */
    public static final class WalletHistoryItem {
        private final String ledgerId;
        private final String historyType;
        private final String occurredAt;
        /**
         * A signed long, so both increases and decreases can be represented; this class places no
         * constraint on its sign.
         */
        private final long deltaCredits;
        private final String reasonCode;
        private final String capability;
        private final String appId;
        private final WalletSourceBreakdown sourceBreakdown;
        private final String requestId;
        private final String traceId;

        /**
         * Ten parameters, eight of them Strings; a misplaced String argument compiles silently, so
         * keep this order when adding call sites.
         */
        WalletHistoryItem(String ledgerId, String historyType, String occurredAt, long deltaCredits, String reasonCode,
                          String capability, String appId, WalletSourceBreakdown sourceBreakdown, String requestId,
                          String traceId) {
            this.ledgerId = ledgerId;
            this.historyType = historyType;
            this.occurredAt = occurredAt;
            this.deltaCredits = deltaCredits;
            this.reasonCode = reasonCode;
            this.capability = capability;
            this.appId = appId;
            this.sourceBreakdown = sourceBreakdown;
            this.requestId = requestId;
            this.traceId = traceId;
        }

        public String ledgerId() {
            return ledgerId;
        }

        public String historyType() {
            return historyType;
        }

        public String occurredAt() {
            return occurredAt;
        }

        public long deltaCredits() {
            return deltaCredits;
        }

        public String reasonCode() {
            return reasonCode;
        }

        public String capability() {
            return capability;
        }

        public String appId() {
            return appId;
        }

        public WalletSourceBreakdown sourceBreakdown() {
            return sourceBreakdown;
        }

        public String requestId() {
            return requestId;
        }

        public String traceId() {
            return traceId;
        }
    }

    /**
     * Groups four WalletBucket references by source name; each is stored as passed, and nothing
     * requires any of them to be present.
     */
    public static final class WalletBuckets {
        private final WalletBucket giftLlm;
        private final WalletBucket giftMeeting;
        private final WalletBucket subscriptionShared;
        private final WalletBucket topupShared;

        WalletBuckets(WalletBucket giftLlm, WalletBucket giftMeeting, WalletBucket subscriptionShared,
                      WalletBucket topupShared) {
            this.giftLlm = giftLlm;
            this.giftMeeting = giftMeeting;
            this.subscriptionShared = subscriptionShared;
            this.topupShared = topupShared;
        }

        public WalletBucket giftLlm() {
            return giftLlm;
        }

        public WalletBucket giftMeeting() {
            return giftMeeting;
        }

        public WalletBucket subscriptionShared() {
            return subscriptionShared;
        }

        public WalletBucket topupShared() {
            return topupShared;
        }
    }

    /**
     * Holds one bucket's available and reserved counts plus its period end. The counts are not
     * related to each other or to the WalletSummary totals by this code.
     */
    public static final class WalletBucket {
        private final long availableCredits;
        private final long reservedCredits;
        private final String periodEnd;

        WalletBucket(long availableCredits, long reservedCredits, String periodEnd) {
            this.availableCredits = availableCredits;
            this.reservedCredits = reservedCredits;
            this.periodEnd = periodEnd;
        }

        public long availableCredits() {
            return availableCredits;
        }

        public long reservedCredits() {
            return reservedCredits;
        }

        public String periodEnd() {
            return periodEnd;
        }
    }

    /**
     * Reports the outcome of a verification with its status string, an idempotent flag, and the
     * related Order and Payment. RestoreResult collects instances of this type.
     */
    public static final class Verification {
        private final String status;
        /**
         * Stored as given; this class neither sets nor interprets it.
         */
        private final boolean idempotent;
        private final Order order;
        private final Payment payment;

        Verification(String status, boolean idempotent, Order order, Payment payment) {
            this.status = status;
            this.idempotent = idempotent;
            this.order = order;
            this.payment = payment;
        }

        public String status() {
            return status;
        }

        public boolean idempotent() {
            return idempotent;
        }

        public Order order() {
            return order;
        }

        public Payment payment() {
            return payment;
        }
    }

    /**
     * Holds one subscription period's SKU, tier and bounds as given Strings, plus the autoRenew
     * flag; the start and end are never compared or parsed.
     */
    public static final class SubscriptionPeriod {
        private final String skuId;
        private final String membershipTier;
        private final String periodStart;
        private final String periodEnd;
        private final boolean autoRenew;

        SubscriptionPeriod(String skuId, String membershipTier, String periodStart, String periodEnd, boolean autoRenew) {
            this.skuId = skuId;
            this.membershipTier = membershipTier;
            this.periodStart = periodStart;
            this.periodEnd = periodEnd;
            this.autoRenew = autoRenew;
        }

        public String skuId() {
            return skuId;
        }

        public String membershipTier() {
            return membershipTier;
        }

        public String periodStart() {
            return periodStart;
        }

        public String periodEnd() {
            return periodEnd;
        }

        public boolean autoRenew() {
            return autoRenew;
        }
    }

    /**
     * Holds the SKU and time of the next renewal as given Strings.
     */
    public static final class SubscriptionNext {
        private final String skuId;
        private final String renewalAt;

        SubscriptionNext(String skuId, String renewalAt) {
            this.skuId = skuId;
            this.renewalAt = renewalAt;
        }

        public String skuId() {
            return skuId;
        }

        public String renewalAt() {
            return renewalAt;
        }
    }

    /**
     * Combines a status with the current period and the next renewal. The two parts are separate
     * objects that are not checked against each other or against the status.
     */
    public static final class Subscription {
        private final String productId;
        private final String status;
        private final SubscriptionPeriod current;
        private final SubscriptionNext next;

        Subscription(String productId, String status, SubscriptionPeriod current, SubscriptionNext next) {
            this.productId = productId;
            this.status = status;
            this.current = current;
            this.next = next;
        }

        public String productId() {
            return productId;
        }

        public String status() {
            return status;
        }

        public SubscriptionPeriod current() {
            return current;
        }

        public SubscriptionNext next() {
            return next;
        }
    }

    /**
     * Holds the two identifiers a StoreKit purchase needs, stored verbatim.
     */
    public static final class StoreKitRequest {
        private final String bundleId;
        private final String productId;

        StoreKitRequest(String bundleId, String productId) {
            this.bundleId = bundleId;
            this.productId = productId;
        }

        public String bundleId() {
            return bundleId;
        }

        public String productId() {
            return productId;
        }
    }

    /**
     * Holds the verifications produced by a restore as an unmodifiable snapshot.
     */
    public static final class RestoreResult {
        private final List<Verification> restored;

        RestoreResult(List<Verification> restored) {
            // A null list throws NullPointerException inside immutable, so an empty restore must
            // be passed as an empty list.
            this.restored = immutable(restored);
        }

        /**
         * Returns the size of the snapshot taken in the constructor, so it always equals
         * restored().size(). Example: built from three verifications it returns 3, even if the
         * original list later grows.
         */
        public int count() {
            return restored.size();
        }

        public List<Verification> restored() {
            return restored;
        }
    }

    /**
     * Describes one catalog entry: its identifiers and types as strings, optional PhoneV5SkuFacts,
     * and lists of prices and channel mappings.
     */
    public static final class Product {
        private final String skuId;
        private final String skuName;
        private final String skuType;
        private final String entitlementType;
        private final PhoneV5SkuFacts phoneV5;
        private final List<Price> prices;
        private final List<ChannelMapping> channelMappings;

        Product(String skuId, String skuName, String skuType, String entitlementType, PhoneV5SkuFacts phoneV5,
                List<Price> prices, List<ChannelMapping> channelMappings) {
            this.skuId = skuId;
            this.skuName = skuName;
            this.skuType = skuType;
            this.entitlementType = entitlementType;
            this.phoneV5 = phoneV5;
            // Both lists are snapshotted through immutable, so a null for either one throws; a
            // product with no prices or no mappings needs an empty list.
            this.prices = immutable(prices);
            this.channelMappings = immutable(channelMappings);
        }

        public String skuId() {
            return skuId;
        }

        public String skuName() {
            return skuName;
        }

        public String skuType() {
            return skuType;
        }

        public String entitlementType() {
            return entitlementType;
        }

        public PhoneV5SkuFacts phoneV5() {
            return phoneV5;
        }

        public List<Price> prices() {
            return prices;
        }

        public List<ChannelMapping> channelMappings() {
            return channelMappings;
        }
    }

    /**
     * Describes one price point. amount is kept as a String, so the digits and scale are kept
     * exactly as supplied and no floating-point rounding occurs in this class.
     */
    public static final class Price {
        private final String priceId;
        private final String channel;
        private final String countryRegion;
        private final String currency;
        private final String amount;
        private final String priceKind;
        private final String priceVersion;
        private final String priceStage;
        /**
         * A shared value type that also appears in MembershipQuote and MembershipCharge; a single
         * DiscountLineage object may be referenced from several places, which is harmless only
         * because it cannot be changed.
         */
        private final DiscountLineage discountLineage;

        Price(String priceId, String channel, String countryRegion, String currency, String amount,
              String priceKind, String priceVersion, String priceStage, DiscountLineage discountLineage) {
            this.priceId = priceId;
            this.channel = channel;
            this.countryRegion = countryRegion;
            this.currency = currency;
            this.amount = amount;
            this.priceKind = priceKind;
            this.priceVersion = priceVersion;
            this.priceStage = priceStage;
            this.discountLineage = discountLineage;
        }

        public String priceId() {
            return priceId;
        }

        public String channel() {
            return channel;
        }

        public String countryRegion() {
            return countryRegion;
        }

        public String currency() {
            return currency;
        }

        public String amount() {
            return amount;
        }

        public String priceKind() {
            return priceKind;
        }

        public String priceVersion() {
            return priceVersion;
        }

        public String priceStage() {
            return priceStage;
        }

        public DiscountLineage discountLineage() {
            return discountLineage;
        }
    }

    /**
     * Holds catalog facts for a SKU. credits and periodSeconds are longs, while the standard and
     * sale amounts are Strings, so no price arithmetic or comparison is done here.
     */
    public static final class PhoneV5SkuFacts {
        private final String catalogVersion;
        private final String creditPoolCode;
        private final long credits;
        private final long periodSeconds;
        private final String standardPriceAmount;
        private final String salePriceAmount;

        PhoneV5SkuFacts(String catalogVersion, String creditPoolCode, long credits, long periodSeconds,
                        String standardPriceAmount, String salePriceAmount) {
            this.catalogVersion = catalogVersion;
            this.creditPoolCode = creditPoolCode;
            this.credits = credits;
            this.periodSeconds = periodSeconds;
            this.standardPriceAmount = standardPriceAmount;
            this.salePriceAmount = salePriceAmount;
        }

        public String catalogVersion() {
            return catalogVersion;
        }

        public String creditPoolCode() {
            return creditPoolCode;
        }

        public long credits() {
            return credits;
        }

        public long periodSeconds() {
            return periodSeconds;
        }

        public String standardPriceAmount() {
            return standardPriceAmount;
        }

        public String salePriceAmount() {
            return salePriceAmount;
        }
    }

    /**
     * Holds a Payment plus three channel-specific slots: a StoreKit request, a WeChat Pay request
     * and an Alipay order string. The constructor does not require that exactly one slot is
     * filled, so readers must check which ones are non-null.
     */
    public static final class PaymentPreparation {
        private final Payment payment;
        private final boolean idempotent;
        private final StoreKitRequest storeKitRequest;
        private final WeChatPayRequest weChatPayRequest;
        /**
         * A plain String rather than a structured type; it is passed through unchanged.
         */
        private final String alipayOrderString;

        PaymentPreparation(Payment payment, boolean idempotent, StoreKitRequest storeKitRequest,
                           WeChatPayRequest weChatPayRequest, String alipayOrderString) {
            this.payment = payment;
            this.idempotent = idempotent;
            this.storeKitRequest = storeKitRequest;
            this.weChatPayRequest = weChatPayRequest;
            this.alipayOrderString = alipayOrderString;
        }

        public Payment payment() {
            return payment;
        }

        public boolean idempotent() {
            return idempotent;
        }

        public StoreKitRequest storeKitRequest() {
            return storeKitRequest;
        }

        public WeChatPayRequest weChatPayRequest() {
            return weChatPayRequest;
        }

        public String alipayOrderString() {
            return alipayOrderString;
        }
    }

    /**
     * Holds one payment's identifiers, channel, amount, currency and status, all as Strings with
     * no parsing or validation.
     */
    public static final class Payment {
        private final String paymentId;
        private final String orderId;
        private final String channel;
        /**
         * Kept as a String, like every monetary amount in these models, so the value is not
         * rounded or reformatted.
         */
        private final String amount;
        private final String currency;
        private final String status;

        /**
         * Six String parameters in a row; their order is the only thing tying each argument to its
         * field.
         */
        Payment(String paymentId, String orderId, String channel, String amount, String currency, String status) {
            this.paymentId = paymentId;
            this.orderId = orderId;
            this.channel = channel;
            this.amount = amount;
            this.currency = currency;
            this.status = status;
        }

        public String paymentId() {
            return paymentId;
        }

        public String orderId() {
            return orderId;
        }

        public String channel() {
            return channel;
        }

        public String amount() {
            return amount;
        }

        public String currency() {
            return currency;
        }

        public String status() {
            return status;
        }
    }

    /**
     * Pairs an Order with an idempotent flag; the flag is stored as given and not derived from the
     * order.
     */
    public static final class OrderResult {
        private final Order order;
        private final boolean idempotent;

        OrderResult(Order order, boolean idempotent) {
            this.order = order;
            this.idempotent = idempotent;
        }

        public Order order() {
            return order;
        }

        public boolean idempotent() {
            return idempotent;
        }
    }

    /**
     * Holds one order's identifiers, price details and status as seven Strings.
     */
    public static final class Order {
        private final String orderId;
        private final String productId;
        private final String skuId;
        private final String amount;
        private final String currency;
        private final String priceKind;
        private final String status;

        /**
         * Seven String parameters, so swapping for example amount and currency still compiles;
         * keep this order.
         */
        Order(String orderId, String productId, String skuId, String amount, String currency, String priceKind, String status) {
            this.orderId = orderId;
            this.productId = productId;
            this.skuId = skuId;
            this.amount = amount;
            this.currency = currency;
            this.priceKind = priceKind;
            this.status = status;
        }

        public String orderId() {
            return orderId;
        }

        public String productId() {
            return productId;
        }

        public String skuId() {
            return skuId;
        }

        public String amount() {
            return amount;
        }

        public String currency() {
            return currency;
        }

        public String priceKind() {
            return priceKind;
        }

        public String status() {
            return status;
        }
    }

    /**
     * Summarizes current membership: the active tier, the overall expiry time and the auto-renewal
     * details.
     */
    public static final class MembershipSnapshot {
        private final String productId;
        private final String activeTier;
        private final String overallMembershipExpiresAt;
        private final MembershipAutoRenewal autoRenewal;

        MembershipSnapshot(String productId, String activeTier, String overallMembershipExpiresAt,
                           MembershipAutoRenewal autoRenewal) {
            this.productId = productId;
            this.activeTier = activeTier;
            this.overallMembershipExpiresAt = overallMembershipExpiresAt;
            this.autoRenewal = autoRenewal;
        }

        public String productId() {
            return productId;
        }

        public String activeTier() {
            return activeTier;
        }

        public String overallMembershipExpiresAt() {
            return overallMembershipExpiresAt;
        }

        public MembershipAutoRenewal autoRenewal() {
            return autoRenewal;
        }
    }

    /**
     * Describes a planned renewal charge. Its constructor order is skuId, amount, currency,
     * nextChargeAt, status, priceKind, which differs from MembershipAutoRenewal, so arguments
     * cannot be copied between the two calls as they stand.
     */
    public static final class MembershipRenewal {
        private final String skuId;
        private final String amount;
        private final String currency;
        private final String nextChargeAt;
        private final String status;
        private final String priceKind;

        MembershipRenewal(String skuId, String amount, String currency, String nextChargeAt, String status, String priceKind) {
            this.skuId = skuId;
            this.amount = amount;
            this.currency = currency;
            this.nextChargeAt = nextChargeAt;
            this.status = status;
            this.priceKind = priceKind;
        }

        public String skuId() {
            return skuId;
        }

        public String amount() {
            return amount;
        }

        public String currency() {
            return currency;
        }

        public String nextChargeAt() {
            return nextChargeAt;
        }

        public String status() {
            return status;
        }

        public String priceKind() {
            return priceKind;
        }
    }

    /**
     * Holds a membership quote: its identity and expiry, the target SKU and pricing,
     * first-purchase eligibility, the operation name, and three parts for the immediate charge,
     * the renewal and the effect. Each part is stored as given, and nothing checks that they agree
     * with one another.
     */
    public static final class MembershipQuote {
        private final String productId;
        private final String quoteId;
        private final String quoteExpiresAt;
        private final String targetSkuId;
        private final String priceVersion;
        private final String targetPriceKind;
        private final DiscountLineage targetDiscountLineage;
        /**
         * A stored flag that is independent of firstPurchasePriceKind; nothing forces that kind to
         * be set when the flag is true, or empty when it is false.
         */
        private final boolean firstPurchaseEligible;
        private final String firstPurchasePriceKind;
        private final String operation;
        private final MembershipCharge chargeNow;
        private final MembershipRenewal renewal;
        private final MembershipEffect effect;

        /**
         * Thirteen parameters, eleven of them Strings or nested objects; targetSkuId, priceVersion
         * and targetPriceKind are adjacent Strings, so their order has to be kept by hand.
         */
        MembershipQuote(String productId, String quoteId, String quoteExpiresAt, String targetSkuId, String priceVersion,
                        String targetPriceKind, DiscountLineage targetDiscountLineage, boolean firstPurchaseEligible,
                        String firstPurchasePriceKind, String operation, MembershipCharge chargeNow,
                        MembershipRenewal renewal, MembershipEffect effect) {
            this.productId = productId;
            this.quoteId = quoteId;
            this.quoteExpiresAt = quoteExpiresAt;
            this.targetSkuId = targetSkuId;
            this.priceVersion = priceVersion;
            this.targetPriceKind = targetPriceKind;
            this.targetDiscountLineage = targetDiscountLineage;
            this.firstPurchaseEligible = firstPurchaseEligible;
            this.firstPurchasePriceKind = firstPurchasePriceKind;
            this.operation = operation;
            this.chargeNow = chargeNow;
            this.renewal = renewal;
            this.effect = effect;
        }

        public String productId() {
            return productId;
        }

        public String quoteId() {
            return quoteId;
        }

        public String quoteExpiresAt() {
            return quoteExpiresAt;
        }

        public String targetSkuId() {
            return targetSkuId;
        }

        public String priceVersion() {
            return priceVersion;
        }

        public String targetPriceKind() {
            return targetPriceKind;
        }

        public DiscountLineage targetDiscountLineage() {
            return targetDiscountLineage;
        }

        public boolean firstPurchaseEligible() {
            return firstPurchaseEligible;
        }

        public String firstPurchasePriceKind() {
            return firstPurchasePriceKind;
        }

        public String operation() {
            return operation;
        }

        public MembershipCharge chargeNow() {
            return chargeNow;
        }

        public MembershipRenewal renewal() {
            return renewal;
        }

        public MembershipEffect effect() {
            return effect;
        }
    }

    /**
     * Describes what a quote would change: the resulting tier, a day delta, when the change
     * applies and the projected expiry.
     */
    public static final class MembershipEffect {
        private final String membershipTier;
        /**
         * A signed long, so negative day deltas are representable; nothing here limits its range.
         */
        private final long inventoryDeltaDays;
        private final String effectiveAt;
        private final String projectedMembershipExpiresAt;

        MembershipEffect(String membershipTier, long inventoryDeltaDays, String effectiveAt,
                         String projectedMembershipExpiresAt) {
            this.membershipTier = membershipTier;
            this.inventoryDeltaDays = inventoryDeltaDays;
            this.effectiveAt = effectiveAt;
            this.projectedMembershipExpiresAt = projectedMembershipExpiresAt;
        }

        public String membershipTier() {
            return membershipTier;
        }

        public long inventoryDeltaDays() {
            return inventoryDeltaDays;
        }

        public String effectiveAt() {
            return effectiveAt;
        }

        public String projectedMembershipExpiresAt() {
            return projectedMembershipExpiresAt;
        }
    }

    /**
     * Describes the amount charged now, with a reason, a price kind and the discount lineage
     * behind it.
     */
    public static final class MembershipCharge {
        private final String amount;
        private final String currency;
        private final String reason;
        private final String priceKind;
        private final DiscountLineage discountLineage;

        MembershipCharge(String amount, String currency, String reason, String priceKind,
                         DiscountLineage discountLineage) {
            this.amount = amount;
            this.currency = currency;
            this.reason = reason;
            this.priceKind = priceKind;
            this.discountLineage = discountLineage;
        }

        public String amount() {
            return amount;
        }

        public String currency() {
            return currency;
        }

        public String reason() {
            return reason;
        }

        public String priceKind() {
            return priceKind;
        }

        public DiscountLineage discountLineage() {
            return discountLineage;
        }
    }

    /**
     * Holds auto-renewal details with status first, followed by skuId, nextChargeAt, amount and
     * currency. This order differs from the MembershipRenewal constructor even though the fields
     * overlap.
     */
    public static final class MembershipAutoRenewal {
        private final String status;
        private final String skuId;
        private final String nextChargeAt;
        private final String amount;
        private final String currency;

        MembershipAutoRenewal(String status, String skuId, String nextChargeAt, String amount, String currency) {
            this.status = status;
            this.skuId = skuId;
            this.nextChargeAt = nextChargeAt;
            this.amount = amount;
            this.currency = currency;
        }

        public String status() {
            return status;
        }

        public String skuId() {
            return skuId;
        }

        public String nextChargeAt() {
            return nextChargeAt;
        }

        public String amount() {
            return amount;
        }

        public String currency() {
            return currency;
        }
    }

    /**
     * A wallet summary that keeps credits in a single daily allowance instead of top-level totals
     * and buckets. As in WalletSummary, lowBalance is stored separately and not computed from
     * lowBalanceThresholdPercent or the allowance.
     */
    public static final class LingbanWalletSummary {
        private final String productId;
        private final String creditPoolCode;
        private final LingbanDailyAllowance dailyAllowance;
        private final long lowBalanceThresholdPercent;
        private final boolean lowBalance;
        private final String updatedAt;

        LingbanWalletSummary(String productId, String creditPoolCode, LingbanDailyAllowance dailyAllowance,
                             long lowBalanceThresholdPercent, boolean lowBalance, String updatedAt) {
            this.productId = productId;
            this.creditPoolCode = creditPoolCode;
            this.dailyAllowance = dailyAllowance;
            this.lowBalanceThresholdPercent = lowBalanceThresholdPercent;
            this.lowBalance = lowBalance;
            this.updatedAt = updatedAt;
        }

        public String productId() {
            return productId;
        }

        public String creditPoolCode() {
            return creditPoolCode;
        }

        public LingbanDailyAllowance dailyAllowance() {
            return dailyAllowance;
        }

        public long lowBalanceThresholdPercent() {
            return lowBalanceThresholdPercent;
        }

        public boolean lowBalance() {
            return lowBalance;
        }

        public String updatedAt() {
            return updatedAt;
        }
    }

    /**
     * Holds the allocated, available and reserved counts of a daily allowance, plus its reset time
     * kept as a String.
     */
    public static final class LingbanDailyAllowance {
        private final long allocatedCredits;
        private final long availableCredits;
        private final long reservedCredits;
        private final String resetsAt;

        LingbanDailyAllowance(long allocatedCredits, long availableCredits, long reservedCredits, String resetsAt) {
            this.allocatedCredits = allocatedCredits;
            this.availableCredits = availableCredits;
            this.reservedCredits = reservedCredits;
            this.resetsAt = resetsAt;
        }

        public long allocatedCredits() {
            return allocatedCredits;
        }

        public long availableCredits() {
            return availableCredits;
        }

        public long reservedCredits() {
            return reservedCredits;
        }

        public String resetsAt() {
            return resetsAt;
        }
    }

    /**
     * Pairs a discount kind with its eligibility, both as given Strings. It is referenced from
     * Price, MembershipQuote and MembershipCharge.
     */
    public static final class DiscountLineage {
        private final String kind;
        private final String eligibility;

        DiscountLineage(String kind, String eligibility) {
            this.kind = kind;
            this.eligibility = eligibility;
        }

        public String kind() {
            return kind;
        }

        public String eligibility() {
            return eligibility;
        }
    }

    /**
     * Maps a product to a channel and platform as three Strings. A Product can carry several
     * mappings, and nothing here prevents duplicate channel entries.
     */
    public static final class ChannelMapping {
        private final String channel;
        private final String platform;
        private final String productId;

        ChannelMapping(String channel, String platform, String productId) {
            this.channel = channel;
            this.platform = platform;
            this.productId = productId;
        }

        public String channel() {
            return channel;
        }

        public String platform() {
            return platform;
        }

        public String productId() {
            return productId;
        }
    }

    /**
     * Holds a productId and its products. The product list is snapshotted here, and each Product
     * snapshots its own lists, so no list in the catalog can be modified, although the same
     * Product objects may be shared with other holders.
     */
    public static final class Catalog {
        private final String productId;
        private final List<Product> products;

        Catalog(String productId, List<Product> products) {
            this.productId = productId;
            // A null product list throws inside immutable, so an empty catalog must be built from
            // an empty list.
            this.products = immutable(products);
        }

        public String productId() {
            return productId;
        }

        public List<Product> products() {
            return products;
        }
    }
}
