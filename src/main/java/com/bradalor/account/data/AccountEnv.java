package com.bradalor.account.data;

/**
 * The Platform Account backend endpoints. The issuer URL points at the realm
 * {@code account-platform}.
 */
public final class AccountEnv {
    /** Platform Account environment label. / 环境标识。 */
    public static final String ENVIRONMENT = "current-ecs-account-integration";

    /** Account BFF business gateway. / 账号 BFF 业务网关。 */
    public static final String BFF_BASE_URL = "https://api.platform.example";

    /** Identity issuer URL. / 发行者地址。 */
    public static final String ISSUER_URL = "https://account.platform.example/auth/realms/account-platform";

    /** Account API Gateway base URL. / 账号 API 网关。 */
    public static final String ACCOUNT_API_BASE_URL = "https://account.platform.example";

    /** Realtime SSE/WebSocket base URL. / 实时 SSE/WebSocket 地址。 */
    public static final String REALTIME_BASE_URL = "wss://api.platform.example";

    /**
     * Private constructor: this class is only a holder for constants.
     */
    private AccountEnv() {}
}
