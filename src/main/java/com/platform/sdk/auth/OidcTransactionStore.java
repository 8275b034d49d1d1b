/*
 * Keeps pending authorization transactions, looked up and removed by state.
 */
package com.platform.sdk.auth;

public interface OidcTransactionStore {

    void save(OidcAuthorizationTransaction transaction);

    OidcAuthorizationTransaction load(String state);

    void remove(String state);
}
