/*
 * Holds an immutable set of environment settings: a name, three https base URLs, a wss realtime
 * URL and a contract version. Values are collected on a mutable Builder and validated together
 * when build() calls the private constructor. A built manifest therefore always has every field
 * set with the required scheme.
 */
package com.platform.sdk.core;

import java.net.URI;
import java.util.Objects;

/** Non-secret SDK/client environment contract. */
public final class PlatformEnvironmentManifest {
  private final String environment;
  private final URI bffBaseUrl;
  private final URI accountBaseUrl;
  private final URI issuerUrl;
  private final URI realtimeBaseUrl;
  private final String contractVersion;

  private PlatformEnvironmentManifest(Builder builder) {
    // Fields are checked in this order and the first failure stops construction, so the error
    // names the earliest bad field.
    environment = requireNonBlank(builder.environment, "environment");
    bffBaseUrl = requireHttps(builder.bffBaseUrl, "bffBaseUrl");
    accountBaseUrl = requireHttps(builder.accountBaseUrl, "accountBaseUrl");
    issuerUrl = requireHttps(builder.issuerUrl, "issuerUrl");
    realtimeBaseUrl = requireWebSocket(builder.realtimeBaseUrl, "realtimeBaseUrl");
    contractVersion = requireNonBlank(builder.contractVersion, "contractVersion");
  }

  public String environment() { return environment; }
  public URI bffBaseUrl() { return bffBaseUrl; }
  public URI accountBaseUrl() { return accountBaseUrl; }
  public URI issuerUrl() { return issuerUrl; }
  public URI realtimeBaseUrl() { return realtimeBaseUrl; }
  public String contractVersion() { return contractVersion; }
  public static Builder builder() { return new Builder(); }

  /**
   * A null value throws NullPointerException with the field name; a URI with another scheme or
   * none, such as a relative URI, throws IllegalArgumentException.
   */
  private static URI requireHttps(URI value, String name) {
    Objects.requireNonNull(value, name);
    if (!"https".equalsIgnoreCase(value.getScheme())) {
      throw new IllegalArgumentException(name + " must use https");
    }
    return value;
  }

  private static URI requireWebSocket(URI value, String name) {
    Objects.requireNonNull(value, name);
    if (!"wss".equalsIgnoreCase(value.getScheme())) {
      throw new IllegalArgumentException(name + " must use wss");
    }
    return value;
  }

  /**
   * Unlike the URI checks, null and blank both throw IllegalArgumentException; the value is
   * returned untrimmed.
   */
  private static String requireNonBlank(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }

  /**
   * Setters check nothing and may be called again, with the last value winning; one builder can
   * build several manifests.
   */
  public static final class Builder {
    private String environment;
    private URI bffBaseUrl;
    private URI accountBaseUrl;
    private URI issuerUrl;
    private URI realtimeBaseUrl;
    private String contractVersion;

    public Builder environment(String value) { this.environment = value; return this; }
    public Builder bffBaseUrl(URI value) { this.bffBaseUrl = value; return this; }
    public Builder accountBaseUrl(URI value) { this.accountBaseUrl = value; return this; }
    public Builder issuerUrl(URI value) { this.issuerUrl = value; return this; }
    public Builder realtimeBaseUrl(URI value) { this.realtimeBaseUrl = value; return this; }
    public Builder contractVersion(String value) { this.contractVersion = value; return this; }
    public PlatformEnvironmentManifest build() { return new PlatformEnvironmentManifest(this); }
  }
}
