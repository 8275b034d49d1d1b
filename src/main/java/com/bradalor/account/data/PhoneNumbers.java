package com.bradalor.account.data;

/**
 * Converts phone numbers as typed by the user into E.164 form.
 *
 * Notes:
 * - Default country code is +86.
 * - If input already starts with '+', we treat it as E.164.
 * - If input is "86" + 11-digit number, we promote it to "+86...".
 */
public final class PhoneNumbers {

    private static final String DEFAULT_COUNTRY_CODE = "+86";

    private PhoneNumbers() {}

    /**
     * Convert a local number to "+86" followed by its digits.
     * If already in E.164 format, keep it (and strip spaces/dashes).
     * If input is "86" plus 11 digits without '+', prefix '+'.
     */
    public static String toE164(String inputPhone) {
        if (inputPhone == null) return null;
        String s = inputPhone.trim();
        // Blank input returns "" rather than null; isValidMobile then rejects it because it has no
        // '+'.
        if (s.isEmpty()) return s;

        // Already E.164
        if (s.startsWith("+")) {
            // Keep digits only after '+', remove spaces/dashes/parentheses.
            String digits = s.substring(1).replaceAll("[^0-9]", "");
            // Example: "+86 138-0013-8000" becomes "+8613800138000".
            return "+" + digits;
        }

        // Strip non-digits
        String digits = s.replaceAll("[^0-9]", "");

        // If user typed 86 + 11 digits, promote to +86...
        if (digits.startsWith("86") && digits.length() == 13) {
            // Only exactly 13 digits are promoted: "8613800138000" becomes "+8613800138000". Any
            // other length, even one starting with 86, gets +86 prepended.
            return "+" + digits;
        }

        // Default to CN
        return DEFAULT_COUNTRY_CODE + digits;
    }

    /**
     * Light validation: CN mobile pattern for +86 numbers, 8-15 digits otherwise.
     */
    public static boolean isValidMobile(String phone) {
        String e164 = toE164(phone);
        if (e164 == null || !e164.startsWith("+")) return false;
        String digits = e164.substring(1);
        if (digits.startsWith("86")) {
            String cn = digits.substring(2);
            // After the 86 there must be exactly 11 digits, starting with 1 and then 3-9.
            return cn.matches("1[3-9]\\d{9}");
        }
        return digits.matches("\\d{8,15}");
    }
}
