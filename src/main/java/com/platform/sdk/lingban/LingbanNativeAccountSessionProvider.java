/*
 * Supplies the access-token provider that LingbanProductClient's native-account constructor takes
 * once when it is built.
 */
package com.platform.sdk.lingban;

import com.platform.sdk.core.PlatformAccessTokenProvider;

public interface LingbanNativeAccountSessionProvider {
  PlatformAccessTokenProvider currentAccessTokens();
}
