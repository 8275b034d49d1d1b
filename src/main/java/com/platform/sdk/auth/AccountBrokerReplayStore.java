/*
 * Replay guard for broker responses; AccountBrokerClient treats a false claim as a replayed
 * response.
 */
package com.platform.sdk.auth;

public interface AccountBrokerReplayStore {
    boolean claimIfBothNew(
            String responseId,
            String tokenId,
            long expiresAtEpochMillis,
            long nowEpochMillis);
}
