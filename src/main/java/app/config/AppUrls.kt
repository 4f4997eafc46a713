/*
 * Holds host and page path constants and joins a path onto the host picked for the current server
 * environment. buildUrl checks ServerConfig's environment predicates in order and passes host plus
 * path through ServerConfig.localize, while buildChatUrl starts from chatUrl and appends the
 * current UserSession's id, name, phone and face as query parameters.
 */
package app.config

/**
 * App拼接后最终请求的url等
 */
object AppUrls {

    const val testHost = "http://192.168.10.202:8111"
    const val stagingHost = "http://192.168.10.209:8111"
    const val prodHost = "http://203.0.113.10:8111"
    const val webHost = "https://client.example"

    // 添加老师
    const val addTeacherPath = "/toclass/addteacher"

    // 怎样上网课
    const val howToClassPath = "/toclass/howtoclass"

    // 是否可以使用该优惠券
    const val couponValidPath = "/coupon/valid"

    // 物流查询
    const val logisticsPath = "/logistics"

    // 用户协议
    const val userServicePath = "/agreement/userService"

    // 隐私协议
    const val userPrivacyPath = "/agreement/userPrivacyAndriod"

    // 儿童隐私
    const val childPrivacyPath = "/agreement/childPrivacy"
    const val chatUrl =
        "https://chat.sobot.com/chat/h5/v2/index.html?sysnum=SOBOT_SYSNUM&channelid=4"

    // 官网咨询
    const val consultPath = "/home/consult"

    // 怎样上课
    const val howToClassHomePath = "/home/howtoclass"

    /**
     * 将ACZWebUrl与路劲拼接起来
     * @param url 无参数url(带固定参数的可以加上)
     */
    fun buildUrl(url: String): String {
        // Checked in order with the first match winning: isDevServer picks testHost, isTestServer
        // stagingHost, isPreServer prodHost, otherwise webHost; e.g. couponValidPath on a dev
        // server becomes testHost followed by /coupon/valid before localize.
        return ServerConfig.localize(when {
            ServerConfig.isDevServer() -> {
                testHost
            }
            ServerConfig.isTestServer() -> {
                stagingHost
            }
            ServerConfig.isPreServer() -> {
                prodHost
            }
            else -> {
                webHost
            }
        } + url)
    }

    /**
     * 构造在线咨询链接
     */
    fun buildChatUrl(): String {
        // Only chatUrl goes through localize; the user parameters are appended to its result
        // afterwards.
        return ServerConfig.localize(chatUrl) +
                "&partnerid=${UserSession.getUserId()}&uname=${UserSession.getUserName()}&tel=${UserSession.getPhone()}&face=${UserSession.getFace()}"
    }
}
