/*
 * Broker link used by AccountBrokerClient: availability, token exchange and active-session check.
 */
package com.platform.sdk.auth;

public interface AccountBrokerTransport {
    AccountBrokerResponse exchange(AccountBrokerRequest request);

    boolean isAvailable();

    void requireActive(AccountSessionReference session);
}
