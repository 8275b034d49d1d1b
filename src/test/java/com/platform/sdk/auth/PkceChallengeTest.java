/*
 * Pins PkceChallenge to a fixed verifier and its known S256 challenge, so any change in the
 * derivation or encoding fails here.
 */
package com.platform.sdk.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PkceChallengeTest {

    @Test
    public void challengeOfRfc7636Verifier() {
        PkceChallenge pkce = PkceChallenge.fromVerifier("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk");
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", pkce.challenge());
        assertEquals("S256", pkce.method());
    }
}
