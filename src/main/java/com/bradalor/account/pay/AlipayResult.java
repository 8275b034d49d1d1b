package com.bradalor.account.pay;

import java.util.Map;

/**
 * Immutable view of the result {@code Map<String, String>} returned by
 * {@code PayTask.payV2}. Keys: {@code resultStatus}, {@code result}, {@code memo}.
 */
public final class AlipayResult {

    /** Successful payment. */
    public static final String STATUS_SUCCESS = "9000";
    /** Payment is processing. */
    public static final String STATUS_PROCESSING = "8000";
    /** User cancelled the Alipay checkout. */
    public static final String STATUS_CANCELLED = "6001";
    /** Network error. */
    public static final String STATUS_NETWORK_ERROR = "6002";
    /** Payment failed. */
    public static final String STATUS_FAILED = "4000";
    /** Repeated request. */
    public static final String STATUS_REPEAT = "5000";
    /** Unknown result. */
    public static final String STATUS_UNKNOWN = "6004";

    private final String resultStatus;
    private final String result;
    private final String memo;

    /**
     * A missing map or key becomes "", so the accessors never return null and every is* check is
     * false for it.
     */
    public AlipayResult(Map<String, String> raw) {
        this.resultStatus = value(raw, "resultStatus");
        this.result = value(raw, "result");
        this.memo = value(raw, "memo");
    }

    private static String value(Map<String, String> raw, String key) {
        if (raw == null) return "";
        String v = raw.get(key);
        return v == null ? "" : v;
    }

    public String resultStatus() {
        return resultStatus;
    }

    public String result() {
        return result;
    }

    public String memo() {
        return memo;
    }

    public boolean isSuccess() {
        return STATUS_SUCCESS.equals(resultStatus);
    }

    public boolean isCancelled() {
        return STATUS_CANCELLED.equals(resultStatus);
    }

    /**
     * 8000 and 6002 count as pending because the final outcome is not known on the device. Every
     * other non-success status is neither success, cancel nor pending.
     */
    public boolean isPending() {
        return STATUS_PROCESSING.equals(resultStatus) || STATUS_NETWORK_ERROR.equals(resultStatus);
    }

    @Override
    public String toString() {
        // result is left out, so the line AlipayClient logs carries only status and memo.
        return "AlipayResult{status=" + resultStatus + ", memo=" + memo + "}";
    }
}
