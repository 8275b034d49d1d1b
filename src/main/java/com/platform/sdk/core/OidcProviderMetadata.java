/*
 * Derives a fixed set of OIDC endpoint URIs from one https issuer by appending known path suffixes
 * to it. fromIssuer is the only entry point: it checks the scheme, then the private constructor
 * resolves every endpoint once, so the getters only read stored values.
 */
package com.platform.sdk.core;

import java.net.URI;

public final class OidcProviderMetadata {
  private final URI issuer;
  private final URI authorizationEndpoint;
  private final URI tokenEndpoint;
  private final URI revocationEndpoint;
  private final URI endSessionEndpoint;
  private final URI jwksEndpoint;
  private final URI discoveryEndpoint;

  private OidcProviderMetadata(URI issuer) {
    this.issuer = issuer;
    this.authorizationEndpoint = resolve(issuer, "protocol/openid-connect/auth");
    this.tokenEndpoint = resolve(issuer, "protocol/openid-connect/token");
    this.revocationEndpoint = resolve(issuer, "protocol/openid-connect/revoke");
    this.endSessionEndpoint = resolve(issuer, "protocol/openid-connect/logout");
    this.jwksEndpoint = resolve(issuer, "protocol/openid-connect/certs");
    this.discoveryEndpoint = resolve(issuer, ".well-known/openid-configuration");
  }

  /**
   * Rejects null and any non-https scheme; the comparison ignores case, so "HTTPS" passes.
   */
  public static OidcProviderMetadata fromIssuer(URI issuer) {
    if (issuer == null || !"https".equalsIgnoreCase(issuer.getScheme())) {
      throw new IllegalArgumentException("OIDC issuer must use https");
    }
    return new OidcProviderMetadata(issuer);
  }

  public URI issuer() {
    return issuer;
  }

  public URI authorizationEndpoint() {
    return authorizationEndpoint;
  }

  public URI tokenEndpoint() {
    return tokenEndpoint;
  }

  public URI revocationEndpoint() {
    return revocationEndpoint;
  }

  public URI endSessionEndpoint() {
    return endSessionEndpoint;
  }

  public URI jwksEndpoint() {
    return jwksEndpoint;
  }

  public URI discoveryEndpoint() {
    return discoveryEndpoint;
  }

  /**
   * Uses string concatenation rather than URI.resolve, adding a slash when missing so the issuer's
   * last path segment is kept: an issuer path ".../realms/x" gives
   * ".../realms/x/protocol/openid-connect/token".
   */
  private static URI resolve(URI issuer, String path) {
    String base = issuer.toString();
    if (!base.endsWith("/")) {
      base += "/";
    }
    return URI.create(base + path);
  }
}
