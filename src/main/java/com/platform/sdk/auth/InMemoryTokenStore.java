/*
 * Holds a single token set in a plain unsynchronized field; each save replaces it, and clear sets
 * it to null.
 */
package com.platform.sdk.auth;

public final class InMemoryTokenStore implements TokenStore {
  private TokenSet tokenSet;

  @Override
  public void save(TokenSet tokenSet) {
    this.tokenSet = tokenSet;
  }

  @Override
  public TokenSet load() {
    return tokenSet;
  }

  @Override
  public void clear() {
    tokenSet = null;
  }
}
