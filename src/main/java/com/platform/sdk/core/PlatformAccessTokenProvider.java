package com.platform.sdk.core;

/**
 * Implementations decide where the token comes from. This interface itself does no caching.
 */
public interface PlatformAccessTokenProvider {
  /** Returns the current access token. */
  String accessToken();
}
