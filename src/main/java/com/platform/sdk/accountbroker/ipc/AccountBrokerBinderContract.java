/*
 * Holds the intent action, permission name, protocol version and session status codes that both
 * ends of the account broker binder must agree on; it cannot be instantiated.
 */
package com.platform.sdk.accountbroker.ipc;

/**
 * Shared constants for the account broker binder contract.
 */
public final class AccountBrokerBinderContract {
    public static final String SERVICE_ACTION = "com.platform.account.BIND_ACCOUNT_BROKER";
    public static final String BIND_PERMISSION = "com.platform.permission.BIND_ACCOUNT_BROKER";
    public static final int PROTOCOL_VERSION = 1;

    public static final int SESSION_STATUS_ACTIVE = 1;
    public static final int SESSION_STATUS_REVOKED = 2;

    private AccountBrokerBinderContract() {
    }
}
