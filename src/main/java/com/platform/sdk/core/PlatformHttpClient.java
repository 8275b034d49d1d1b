/*
 * Single-method abstraction that turns a PlatformRequest into a PlatformResponse.
 */
package com.platform.sdk.core;

public interface PlatformHttpClient {
  PlatformResponse execute(PlatformRequest request);
}
