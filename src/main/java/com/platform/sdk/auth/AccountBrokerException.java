/*
 * Unchecked exception that carries a machine-readable code beside its message; the broker classes
 * use it for each denial. The code is trimmed. A null or blank code makes either constructor throw
 * IllegalArgumentException instead.
 */
package com.platform.sdk.auth;

public final class AccountBrokerException extends RuntimeException {
    private final String code;

    public AccountBrokerException(String code, String message) {
        super(message);
        if (code == null || code.trim().isEmpty()) {
            throw new IllegalArgumentException("code is required");
        }
        this.code = code.trim();
    }

    public AccountBrokerException(String code, String message, Throwable cause) {
        super(message, cause);
        if (code == null || code.trim().isEmpty()) {
            throw new IllegalArgumentException("code is required");
        }
        this.code = code.trim();
    }

    public String code() {
        return code;
    }
}
