/*
 * Holds the process-wide server environment, debug flag and channel, which init fills once from
 * the manifest meta-data. It also rewrites URLs toward an optional local server. Until init runs,
 * env stays ENV_PROD, so any AppEndpoint value read earlier is the production one. The env code
 * doubles as the index into each AppEndpoint entry's values.
 */
package app.config

import android.app.Application
import android.content.pm.PackageManager
import java.net.URI

/**
 * 服务器环境、渠道与第三方 SDK 的配置
 */
object ServerConfig {

    /**
     * Java system property that points every server the app talks to (API, socket, OSS/file URLs,
     * the H5 web host and the fixed probe URLs) at one local server, e.g. "http://127.0.0.1:41234/".
     * Unset, the addresses of the current environment are used.
     */
    const val LOCAL_SERVER_PROPERTY = "hippo.server"

    /**
     * Order matters: these codes are array indices in AppEndpoint, with dev first and prod last.
     */
    const val ENV_DEV = 0
    const val ENV_TEST = 1
    const val ENV_PRE = 2
    const val ENV_PROD = 3

    /** 当前环境，取自清单 meta-data "SERVER_ENV"（dev/test/pre/prod），默认正式环境 */
    @JvmStatic
    var env = ENV_PROD
        private set

    private var debugMode = false

    // 渠道信息，取自清单 meta-data
    private var channelName = "hippo"
    private var channelCode = 0

    fun init(application: Application, isDebug: Boolean) {
        debugMode = isDebug
        // Any lookup failure leaves metaData null, and then env, channelName and channelCode keep
        // their defaults.
        val metaData = try {
            application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            null
        }
        if (metaData != null) {
            env = when (metaData.getString("SERVER_ENV")) {
                "dev" -> ENV_DEV
                "test" -> ENV_TEST
                "pre" -> ENV_PRE
                else -> ENV_PROD
            }
            channelName = metaData.getString("UMENG_CHANNEL") ?: channelName
            channelCode = metaData.getInt("CHANNEL_ID", channelCode)
        }
    }

    fun isDebugMode(): Boolean = debugMode

    fun isDevServer(): Boolean = env == ENV_DEV

    fun isTestServer(): Boolean = env == ENV_TEST

    fun isPreServer(): Boolean = env == ENV_PRE

    /** 内部（非正式环境）包 */
    fun isInternal(): Boolean = env != ENV_PROD

    fun getChannelCode(): Int = channelCode

    /**
     * For example, the default name with code 0 gives "hippo_0".
     */
    fun getChannelFullString(): String = "${channelName}_$channelCode"

    fun getUmKey(): String = AppEndpoint.UMENG_KEY.current

    fun getBuglyKey(): String = AppEndpoint.BUGLY_ID.current

    /** The value of [LOCAL_SERVER_PROPERTY], or null when it is not set. */
    @JvmStatic
    fun localServer(): String? = System.getProperty(LOCAL_SERVER_PROPERTY)?.takeIf { it.isNotBlank() }

    /**
     * Points [url] at the local server when [LOCAL_SERVER_PROPERTY] is set: the scheme, host and
     * port are replaced, the path and query are kept (ws/wss become ws, http/https become http).
     * A bare host name gives the local server's host. Unset, [url] is returned unchanged.
     */
    @JvmStatic
    fun localize(url: String): String {
        val local = URI(localServer() ?: return url)
        // URI.host drops the port, so a bare host name maps to the local host alone.
        if (!url.contains("://")) return local.host
        val target = URI(url)
        // startsWith("ws") catches both ws and wss, and every other scheme takes the local
        // server's own scheme. Example: a wss URL with path /ws and query a=1, against a local
        // http server, becomes ws, then the local authority, then /ws?a=1.
        val scheme = if (target.scheme.startsWith("ws")) "ws" else local.scheme
        val path = target.rawPath.orEmpty().ifEmpty { "/" }
        val query = target.rawQuery?.let { "?$it" } ?: ""
        // rawAuthority keeps the local port and any encoding as given.
        return "$scheme://${local.rawAuthority}$path$query"
    }
}
