/*
 * Collects identifiers and URLs in a mutable Builder, then build() hands it to the private
 * constructor, which checks each field and throws on the first bad one. Only issuerUrl among the
 * URLs is required; the BFF, account and realtime URLs may stay null, and their accessors throw
 * IllegalStateException only when used. The resolve methods join a path onto those bases. The
 * manifest form of environment() overwrites every URL field, so call the single URL setters after
 * it if you want to override the manifest.
 */
package com.platform.sdk.core;

import java.net.URI;
import java.util.Objects;

/** Validated SDK configuration holding the platform identifiers and base URLs. */
public final class PlatformSdkConfig {
    private final String productId;
    private final String clientId;
    private final String appId;
    private final String installationId;
    private final String environment;
    private final URI bffBaseUrl;
    private final URI accountBaseUrl;
    private final URI issuerUrl;
    private final URI realtimeBaseUrl;
    private final String contractVersion;

    /**
     * Checks run in field order, so the exception names the first invalid field; the client id
     * pairing check runs last, once both ids are known to be non-blank.
     */
    private PlatformSdkConfig(Builder builder) {
        this.productId = requireNonBlank(builder.productId, "productId");
        this.clientId = requireNonBlank(builder.clientId, "clientId");
        this.appId = requireNonBlank(builder.appId, "appId");
        // installationId is the only value stored trimmed: "  abcdefgh  " is kept as "abcdefgh" (8
        // chars, passes), and a trimmed 7-char value fails.
        this.installationId = requireBounded(builder.installationId, "installationId", 8, 128);
        this.environment = requireNonBlank(builder.environment, "environment");
        this.bffBaseUrl = requireSchemeWhenPresent(builder.bffBaseUrl, "https", "bffBaseUrl");
        this.accountBaseUrl = requireSchemeWhenPresent(builder.accountBaseUrl, "https", "accountBaseUrl");
        // A null issuerUrl throws NullPointerException here, before the scheme check, unlike the
        // optional URLs, which pass through as null.
        this.issuerUrl = requireSchemeWhenPresent(Objects.requireNonNull(builder.issuerUrl, "issuerUrl"),
                "https", "issuerUrl");
        // Realtime must be wss, while the other three URLs must be https.
        this.realtimeBaseUrl = requireSchemeWhenPresent(builder.realtimeBaseUrl, "wss", "realtimeBaseUrl");
        this.contractVersion = requireNonBlank(builder.contractVersion, "contractVersion");
        PlatformClientId.requireAllowedForProduct(productId, clientId);
    }

    public String productId() { return productId; }

    public String clientId() { return clientId; }

    public String appId() { return appId; }

    public String installationId() { return installationId; }

    public String environment() { return environment; }

    /** Client BFF base URL; throws when it was not configured. */
    public URI bffBaseUrl() {
        // Null means neither the builder nor a manifest supplied it; failing here rather than in
        // the constructor lets configs without a BFF still build.
        if (bffBaseUrl == null) {
            throw new IllegalStateException("bffBaseUrl is required for Client BFF");
        }
        return bffBaseUrl;
    }

    public URI accountBaseUrl() {
        if (accountBaseUrl == null) {
            throw new IllegalStateException("accountBaseUrl is required for Account Auth");
        }
        return accountBaseUrl;
    }

    /**
     * Both go through the accessors, so a missing base raises IllegalStateException instead of a
     * NullPointerException.
     */
    public URI resolveBffPath(String pathAndQuery) { return resolvePath(bffBaseUrl(), pathAndQuery); }

    public URI resolveAccountPath(String pathAndQuery) { return resolvePath(accountBaseUrl(), pathAndQuery); }

    /** Realtime WebSocket base URL; throws when it was not configured. */
    public URI realtimeBaseUrl() {
        if (realtimeBaseUrl == null) {
            throw new IllegalStateException("realtimeBaseUrl is required for AI realtime sessions");
        }
        return realtimeBaseUrl;
    }

    /** Resolves a relative upgrade target against the realtime base URL. */
    public URI resolveRealtimePath(String pathAndQuery) {
        // Malformed syntax makes URI.create throw IllegalArgumentException before the checks
        // below.
        URI target = URI.create(pathAndQuery);
        // Rejects absolute URIs and "//host" network paths, which would point at another host, and
        // requires a leading slash.
        if (target.isAbsolute() || !pathAndQuery.startsWith("/") || pathAndQuery.startsWith("//")) {
            throw new IllegalArgumentException("realtime websocket target must be a platform-relative path");
        }
        // Only whole ".." segments are caught: "/a/../b" and "/a/.." fail, while "/a..b" passes.
        if (target.getFragment() != null || target.getRawPath().contains("/../") || target.getRawPath().endsWith("/..")) {
            throw new IllegalArgumentException("realtime websocket path is invalid");
        }
        return resolvePath(realtimeBaseUrl(), pathAndQuery);
    }

    private static URI resolvePath(URI base, String pathAndQuery) {
        String root = base.toString().endsWith("/") ? base.toString() : base.toString() + "/";
        String suffix = pathAndQuery.startsWith("/") ? pathAndQuery.substring(1) : pathAndQuery;
        return URI.create(root + suffix);
    }

    public URI issuerUrl() { return issuerUrl; }

    /**
     * Derived from issuerUrl on every call and not cached.
     */
    public OidcProviderMetadata oidcProviderMetadata() { return OidcProviderMetadata.fromIssuer(issuerUrl); }

    public String contractVersion() { return contractVersion; }

    public static Builder builder() { return new Builder(); }

    /**
     * Rejects null, empty and whitespace-only text but returns the value untrimmed.
     */
    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    private static String requireBounded(String value, String name, int min, int max) {
        String trimmed = requireNonBlank(value, name).trim();
        if (trimmed.length() < min || trimmed.length() > max) {
            throw new IllegalArgumentException(name + " length must be between " + min + " and " + max);
        }
        return trimmed;
    }

    private static URI requireSchemeWhenPresent(URI value, String scheme, String name) {
        if (value == null) {
            return null;
        }
        if (!scheme.equalsIgnoreCase(value.getScheme()) || value.getHost() == null) {
            throw new IllegalArgumentException(name + " must use " + scheme + " with a host");
        }
        if (value.getUserInfo() != null || value.getFragment() != null) {
            throw new IllegalArgumentException(name + " must not contain user info or fragment");
        }
        return value;
    }

    public static final class Builder {
        private String productId;
        private String clientId;
        private String appId;
        private String installationId;
        /**
         * These defaults hold unless a setter or manifest replaces them; setting either one to
         * null makes build() fail.
         */
        private String environment = "custom";
        private URI bffBaseUrl;
        private URI accountBaseUrl;
        private URI issuerUrl;
        private URI realtimeBaseUrl;
        private String contractVersion = "0.1.0";

        public Builder productId(String productId) { this.productId = productId; return this; }

        public Builder clientId(String clientId) { this.clientId = clientId; return this; }

        public Builder appId(String appId) { this.appId = appId; return this; }

        public Builder installationId(String installationId) {
            this.installationId = installationId;
            return this;
        }

        /** Applies the environment name, base URLs and contract version from a manifest. */
        public Builder environment(PlatformEnvironmentManifest manifest) {
            Objects.requireNonNull(manifest, "manifest");
            this.environment = manifest.environment();
            this.bffBaseUrl = manifest.bffBaseUrl();
            this.accountBaseUrl = manifest.accountBaseUrl();
            this.issuerUrl = manifest.issuerUrl();
            this.realtimeBaseUrl = manifest.realtimeBaseUrl();
            this.contractVersion = manifest.contractVersion();
            return this;
        }

        public Builder bffBaseUrl(URI bffBaseUrl) { this.bffBaseUrl = bffBaseUrl; return this; }

        public Builder accountBaseUrl(URI accountBaseUrl) {
            this.accountBaseUrl = accountBaseUrl;
            return this;
        }

        public Builder issuerUrl(URI issuerUrl) { this.issuerUrl = issuerUrl; return this; }

        public Builder realtimeBaseUrl(URI realtimeBaseUrl) {
            this.realtimeBaseUrl = realtimeBaseUrl;
            return this;
        }

        public Builder contractVersion(String contractVersion) {
            this.contractVersion = contractVersion;
            return this;
        }

        /**
         * Each call validates the builder's current state, and the values are copied into final
         * fields, so later builder changes don't alter a config already built.
         */
        public PlatformSdkConfig build() { return new PlatformSdkConfig(this); }
    }
}
