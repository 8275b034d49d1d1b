package com.bradalor.account.data;

/**
 * The current user's profile snapshot. A valid nickname is 1–15 characters of
 * Chinese, ASCII letters, digits or underscore.
 *
 * <p><b>Default placeholder:</b> {@link #DEFAULT_DISPLAY_NAME}
 * ({@code "Account"}) is not a user-chosen name and is treated as empty/unset —
 * see {@link #isUserDisplayName(String)}.
 */
public final class AccountProfile {

    /** Max nickname length. / 昵称最大长度。 */
    public static final int NICKNAME_MAX_LENGTH = 15;

    /** Char class: Chinese (一-龥) / ASCII letters / digits / underscore. / 字符集。 */
    private static final java.util.regex.Pattern NICKNAME_PATTERN =
            java.util.regex.Pattern.compile("[\u4e00-\u9fa5A-Za-z0-9_]+");

    /** True if {@code nickname} is a legal saved nickname: non-blank, <= 15, allowed chars. / 是否合法昵称。 */
    public static boolean isValidNickname(String nickname) {
        if (nickname == null) {
            return false;
        }
        String trimmed = nickname.trim();
        // Length is checked after trimming, so surrounding spaces are allowed. Each Chinese
        // character in the range counts as one, which allows 15 of them.
        if (trimmed.isEmpty() || trimmed.length() > NICKNAME_MAX_LENGTH) {
            return false;
        }
        // matches() requires the whole trimmed string to be in the class, so inner spaces are
        // rejected.
        return NICKNAME_PATTERN.matcher(trimmed).matches();
    }

    /** The system default display name used before the user sets a nickname. / 系统默认名。 */
    public static final String DEFAULT_DISPLAY_NAME = "Account";

    private final String accountId;
    private final String displayName;
    private final String phoneMasked;
    private final String birthday;
    private final String gender;

    /**
     * No validation is done here. Any field may be null.
     */
    public AccountProfile(String accountId,
                          String displayName, String phoneMasked,
                          String birthday, String gender) {
        this.accountId = accountId;
        this.displayName = displayName;
        this.phoneMasked = phoneMasked;
        this.birthday = birthday;
        this.gender = gender;
    }

    public String accountId() { return accountId; }
    public String displayName() { return displayName; }

    /**
     * True only when {@link #displayName()} is a real user-chosen nickname — i.e.
     * non-blank and not the {@link #DEFAULT_DISPLAY_NAME} placeholder. / 是否真实用户昵称。
     */
    public boolean hasUserDisplayName() { return isUserDisplayName(displayName); }

    /**
     * Static form of {@link #hasUserDisplayName()}, used by
     * {@link AccountApi#getMe()} before a profile exists. / 静态版本判定。
     */
    public static boolean isUserDisplayName(String name) {
        // The placeholder comparison ignores case and surrounding spaces, so " account " also
        // counts as unset.
        return name != null
            && !name.trim().isEmpty()
            && !DEFAULT_DISPLAY_NAME.equalsIgnoreCase(name.trim());
    }
    public String phoneMasked() { return phoneMasked; }
    public String birthday() { return birthday; }
    public String gender() { return gender; }
}
