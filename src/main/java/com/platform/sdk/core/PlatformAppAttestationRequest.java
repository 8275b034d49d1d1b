/*
 * Carries the identity fields and the operation name for which an attestation is requested. The
 * config constructor copies the config's values as they are and checks only the operation. The
 * explicit constructor trims every value, requires each to be non-blank and limits the
 * installation id to 8 to 128 characters.
 */
package com.platform.sdk.core;

import java.util.Objects;

public final class PlatformAppAttestationRequest {
  private final String productId;
  private final String clientId;
  private final String appId;
  private final String installationId;
  private final String operation;

  /**
   * Config values are neither trimmed nor checked here; only operation goes through required.
   */
  public PlatformAppAttestationRequest(PlatformSdkConfig config, String operation) {
    Objects.requireNonNull(config, "config");
    this.productId = config.productId();
    this.clientId = config.clientId();
    this.appId = config.appId();
    this.installationId = config.installationId();
    this.operation = required(operation, "operation");
  }

  public PlatformAppAttestationRequest(
      String productId,
      String clientId,
      String appId,
      String installationId,
      String operation) {
    this.productId = required(productId, "productId");
    this.clientId = required(clientId, "clientId");
    this.appId = required(appId, "appId");
    // Length is counted after trimming, so " abcdefgh " (10 characters) passes as 8.
    this.installationId = bounded(installationId, "installationId", 8, 128);
    this.operation = required(operation, "operation");
  }

  public String productId() {
    return productId;
  }

  public String clientId() {
    return clientId;
  }

  public String appId() {
    return appId;
  }

  public String installationId() {
    return installationId;
  }

  public String operation() {
    return operation;
  }

  /**
   * Returns the trimmed value, so the stored fields lose surrounding whitespace.
   */
  private static String required(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value.trim();
  }

  private static String bounded(String value, String name, int min, int max) {
    String trimmed = required(value, name);
    if (trimmed.length() < min || trimmed.length() > max) {
      throw new IllegalArgumentException(name + " length must be between " + min + " and " + max);
    }
    return trimmed;
  }
}
