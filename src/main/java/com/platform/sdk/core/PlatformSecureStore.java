/*
 * Host-implemented string storage for credentials, read, written and deleted by key.
 */
package com.platform.sdk.core;

/** Host-provided key/value credential storage. */
public interface PlatformSecureStore {
    String read(String key);

    void write(String key, String value);

    void delete(String key);
}
