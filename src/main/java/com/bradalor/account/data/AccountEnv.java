package com.bradalor.account.data;

/**
 * The Platform Account backend endpoints. The issuer URL points at the realm
 * {@code account-platform}. Each URL may be overridden by the JVM system property
 * read in its initialiser (tests and the start point them at a local stand-in).
 */
public final class AccountEnv {
    /** Platform Account environment label. / 环境标识。 */
    public static final String ENVIRONMENT = "current-ecs-account-integration";

    /** Account BFF business gateway. / 账号 BFF 业务网关。 */
    public static final String BFF_BASE_URL = System.getProperty("account.bff.base.url", "https://api.platform.example");

    /** Identity issuer URL. / 发行者地址。 */
    public static final String ISSUER_URL = System.getProperty("account.issuer.url", "https://account.platform.example/auth/realms/account-platform");

    /** Account API Gateway base URL. / 账号 API 网关。 */
    public static final String ACCOUNT_API_BASE_URL = System.getProperty("account.api.base.url", "https://account.platform.example");

    /** Realtime SSE/WebSocket base URL. / 实时 SSE/WebSocket 地址。 */
    public static final String REALTIME_BASE_URL = System.getProperty("account.realtime.base.url", "wss://api.platform.example");

    /**
     * Private constructor: this class is only a holder for constants.
     */
    private AccountEnv() {}
}
