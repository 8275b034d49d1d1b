/*
 * Host transport that starts a streaming request and reports to a listener.
 */
package com.platform.sdk.core;

public interface PlatformStreamingHttpClient {
    PlatformStreamingCall execute(PlatformRequest request, PlatformStreamingListener listener);
}
