/*
 * Describes the calling app and device, and is sent as endpoint_context in Account requests. A
 * Builder is seeded with the product and app id from PlatformSdkConfig plus the caller's endpoint
 * type and platform, and it collects the optional fields. build then validates and trims
 * everything at once. Required fields must be non-blank and are stored trimmed. Optional fields
 * that are blank become null and are left out of toJson. A null or blank config id therefore
 * throws only at build, not when the builder is created.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Objects;

public final class NativeAccountEndpointContext {
  private final String productId;
  private final String appId;
  private final String endpointType;
  private final String platform;
  private final String endpointId;
  private final String appVersion;
  private final String region;
  private final String deviceAssetId;

  /**
   * Every check runs here, so a builder with a blank endpointType fails only when build() is
   * called.
   */
  private NativeAccountEndpointContext(Builder builder) {
    productId = required(builder.productId, "productId");
    appId = required(builder.appId, "appId");
    endpointType = required(builder.endpointType, "endpointType");
    platform = required(builder.platform, "platform");
    endpointId = optional(builder.endpointId);
    appVersion = optional(builder.appVersion);
    region = optional(builder.region);
    deviceAssetId = optional(builder.deviceAssetId);
  }

  public String productId() {
    return productId;
  }

  public String appId() {
    return appId;
  }

  public String endpointType() {
    return endpointType;
  }

  public String platform() {
    return platform;
  }

  public String endpointId() {
    return endpointId;
  }

  public String appVersion() {
    return appVersion;
  }

  public String region() {
    return region;
  }

  public String deviceAssetId() {
    return deviceAssetId;
  }

  /**
   * Fields are written in a fixed order, required ones first. For example, with platform "ios" and
   * region " eu ", the output ends with "platform":"ios","region":"eu"}.
   */
  String toJson() {
    StringBuilder json = new StringBuilder("{");
    append(json, "product_id", productId);
    append(json, "app_id", appId);
    append(json, "endpoint_type", endpointType);
    append(json, "platform", platform);
    appendOptional(json, "endpoint_id", endpointId);
    appendOptional(json, "app_version", appVersion);
    appendOptional(json, "region", region);
    appendOptional(json, "device_asset_id", deviceAssetId);
    return json.append("}").toString();
  }

  /**
   * config must be non-null. requireNonNull runs before config.appId(), so a null config fails
   * with the name config rather than an unnamed exception.
   */
  public static Builder builder(
      PlatformSdkConfig config,
      String endpointType,
      String platform) {
    return new Builder(
        Objects.requireNonNull(config, "config").productId(),
        config.appId(),
        endpointType,
        platform);
  }

  private static void append(StringBuilder json, String key, String value) {
    // A length above one means a field already follows the opening brace, so a comma is needed
    // first.
    if (json.length() > 1) {
      json.append(",");
    }
    json.append("\"").append(key).append("\":\"")
        .append(PlatformJson.escape(value)).append("\"");
  }

  private static void appendOptional(
      StringBuilder json,
      String key,
      String value) {
    if (value != null) {
      append(json, key, value);
    }
  }

  /**
   * Unlike the client's helper, this returns the trimmed value; for example, " android " is stored
   * as android.
   */
  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value.trim();
  }

  /**
   * Blank or whitespace-only values become null, so toJson omits the key.
   */
  private static String optional(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Mutable and unvalidated until build. The setters store raw values, and the same builder can
   * build several contexts.
   */
  public static final class Builder {
    private final String productId;
    private final String appId;
    private final String endpointType;
    private final String platform;
    private String endpointId;
    private String appVersion;
    private String region;
    private String deviceAssetId;

    private Builder(
        String productId,
        String appId,
        String endpointType,
        String platform) {
      this.productId = productId;
      this.appId = appId;
      this.endpointType = endpointType;
      this.platform = platform;
    }

    /**
     * Passing null or a blank value leaves the field out of the built context, since optional maps
     * both to null.
     */
    public Builder endpointId(String value) {
      endpointId = value;
      return this;
    }

    public Builder appVersion(String value) {
      appVersion = value;
      return this;
    }

    public Builder region(String value) {
      region = value;
      return this;
    }

    public Builder deviceAssetId(String value) {
      deviceAssetId = value;
      return this;
    }

    public NativeAccountEndpointContext build() {
      return new NativeAccountEndpointContext(this);
    }
  }
}
