package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSdkConfig;

/**
 * Verifies a compact OIDC ID Token and returns the identity it carries.
 */
public interface OidcIdTokenVerifier {
    /**
     * Returns the identity extracted from a verified token.
     */
    VerifiedOidcIdentity verify(String idToken, PlatformSdkConfig config, String expectedNonce);
}
