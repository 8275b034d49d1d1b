package com.platform.sdk.core;

public interface PlatformAppAttestationProvider {
  /**
   * A no-op provider, so callers must handle a null attestation.
   */
  PlatformAppAttestationProvider NONE = request -> null;

  /** Returns an attestation for the request; {@link #NONE} always returns null. */
  String attestationFor(PlatformAppAttestationRequest request);
}
