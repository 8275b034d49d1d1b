/*
 * Holds OIDC authorization transactions in memory, keyed by their state value. Saving a second
 * transaction with the same state replaces the first, and load returns null for an unknown state.
 */
package com.platform.sdk.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InMemoryOidcTransactionStore implements OidcTransactionStore {
  private final Map<String, OidcAuthorizationTransaction> values = new LinkedHashMap<>();

  @Override
  public synchronized void save(OidcAuthorizationTransaction transaction) {
    values.put(transaction.state(), transaction);
  }

  @Override
  public synchronized OidcAuthorizationTransaction load(String state) {
    return values.get(state);
  }

  @Override
  public synchronized void remove(String state) {
    values.remove(state);
  }
}
