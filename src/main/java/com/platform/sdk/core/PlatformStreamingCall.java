/*
 * Handle for an in-flight streaming request that offers only cancellation.
 */
package com.platform.sdk.core;

public interface PlatformStreamingCall {
    void cancel();
}
