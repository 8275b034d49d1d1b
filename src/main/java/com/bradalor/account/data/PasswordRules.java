package com.bradalor.account.data;

/**
 * Client-side password policy: 8-32 characters, must contain at least one letter AND one digit.
 * No character is restricted (spaces, punctuation and non-ASCII are all allowed).
 */
public final class PasswordRules {

    public static final int MIN_LENGTH = 8;
    public static final int MAX_LENGTH = 32;

    private PasswordRules() {}

    /**
     * Length counts UTF-16 chars, so a character outside the BMP uses two of the 8-32.
     */
    public static boolean isValid(String password) {
        if (password == null) return false;
        int len = password.length();
        if (len < MIN_LENGTH || len > MAX_LENGTH) return false;
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int i = 0; i < len; i++) {
            char c = password.charAt(i);
            // Character.isLetter and isDigit are Unicode-aware, so letters and digits from any
            // script count. Spaces and punctuation are allowed but count toward neither.
            if (Character.isLetter(c)) {
                hasLetter = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            }
        }
        return hasLetter && hasDigit;
    }
}
