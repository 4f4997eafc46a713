/*
 * Maps each endpoint or SDK key to one value per server environment, using ServerConfig.getEnv()
 * as an index into the constructor's values. URL entries pass through ServerConfig.localize, so a
 * local server override replaces their scheme, host and port. Plain values such as bucket names
 * and keys are returned as read.
 */
package app.config;

/**
 * 各环境的服务地址与 SDK 配置。URL 类条目在设置了 ServerConfig.LOCAL_SERVER_PROPERTY 时指向本地服务。
 * 值按 dev / test / pre / prod 排列；只有一个值的条目在所有环境下相同。
 */
public enum AppEndpoint {
    // 接口服务器
    API_SERVER(true, "https://dev-api.service.example/", "https://test-api.service.example/",
            "https://pre-api.service.example/", "https://api.service.example/"),
    // 长连接（直播）服务器
    SOCKET_SERVER(true, "wss://dev-socket.service.example/ws", "wss://test-socket.service.example/ws",
            "wss://pre-socket.service.example/ws", "wss://socket.service.example/ws"),
    // OSS 文件访问地址，拼上 object key 即为文件 URL
    OSS_URL(true, "https://dev-oss.service.example/", "https://test-oss.service.example/",
            "https://pre-oss.service.example/", "https://oss.service.example/"),
    // OSS 存储空间
    OSS_BUCKET(false, "hippo-dev", "hippo-test", "hippo-pre", "hippo"),
    // 声网
    AGORA_ID(false, "YOUR_AGORA_APP_ID"),
    // 声通评测
    ST_APP_KEY(false, "YOUR_ST_APP_KEY"),
    ST_APP_SECRET(false, "YOUR_ST_APP_SECRET"),
    // 友盟
    UMENG_KEY(false, "YOUR_UMENG_APP_KEY"),
    // Bugly
    BUGLY_ID(false, "YOUR_BUGLY_APP_ID");

    private final boolean isUrl;
    private final String[] values;

    AppEndpoint(boolean isUrl, String... values) {
        this.isUrl = isUrl;
        this.values = values;
    }

    /**
     * 当前环境的值
     */
    public String getCurrent() {
        // The index is clamped to the last value. With one value and env 2 (pre), Math.min(2, 0)
        // picks index 0, so single-value entries never go out of bounds.
        String value = values[Math.min(ServerConfig.getEnv(), values.length - 1)];
        return isUrl ? ServerConfig.localize(value) : value;
    }

    /**
     * Another name for getCurrent, with the same result.
     */
    public String getValue() {
        return getCurrent();
    }
}
