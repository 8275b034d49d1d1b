/*
 * Keeps response ids and broker token ids in memory, each mapped to its expiry time, so that a
 * pair is accepted only once until it expires. One synchronized method first prunes both maps,
 * then either records both ids together or records neither.
 */
package com.platform.sdk.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InMemoryAccountBrokerReplayStore implements AccountBrokerReplayStore {
  private final Map<String, Long> responseIds = new LinkedHashMap<>();
  private final Map<String, Long> tokenIds = new LinkedHashMap<>();

  @Override
  public synchronized boolean claimIfBothNew(
      String responseId, String accountBrokerJti, long expiresAt, long now) {
    requireActiveLifetime(expiresAt, now);
    // Drop expired entries before checking for replays.
    responseIds.entrySet().removeIf((entry) -> entry.getValue() <= now);
    tokenIds.entrySet().removeIf((entry) -> entry.getValue() <= now);
    // A match in either map rejects the pair, so reusing one id with a fresh partner still fails
    // and nothing new is stored.
    if (responseIds.containsKey(responseId) || tokenIds.containsKey(accountBrokerJti)) {
      return false;
    }
    responseIds.put(responseId, expiresAt);
    tokenIds.put(accountBrokerJti, expiresAt);
    return true;
  }

  private static void requireActiveLifetime(long expiresAt, long now) {
    // expiresAt equal to now counts as already expired, which matches the pruning rule value <=
    // now; a negative clock value is also rejected.
    if (now < 0 || expiresAt <= now) {
      throw new IllegalArgumentException("active replay lifetime is required");
    }
  }
}
