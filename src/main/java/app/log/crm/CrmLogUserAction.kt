/*
 * Lists CRM log user actions as one enum per action. Each entry pairs a result code with a message
 * that is either fixed text or a template of %s placeholders. Each enum has its own default level,
 * from 0 to 8, and a reported flag that defaults to true only for EnterLiveClassroom and
 * LogUpload. Some result codes keep the same meaning across enums, such as 1 for HTTP_ERROR and 2
 * for SOCKET_ERROR.
 */
package app.log.crm

/**
 * CRM 日志中的用户行为
 */
class CrmLogUserAction {

    enum class Unknown(
        code: Int,
        message: String,
        level: Int = 0,
        extra: String = "",
        reported: Boolean = false
    )

    /**
     * Only this enum declares its parameters with val, so only its entries expose code, message,
     * level, extra and reported as properties. In the other enums the arguments reach the
     * constructor but are not stored.
     */
    enum class Login(
        val code: Int,
        val message: String,
        val level: Int = 1,
        val extra: String = "",
        val reported: Boolean = false
    ) {
        LOGIN_SUCCESS(0, "登录成功")
    }

    enum class Logout(
        code: Int,
        message: String,
        level: Int = 2,
        extra: String = "",
        reported: Boolean = false
    ) {
        NORMAL(0, "%s"),
        OTHER_ERROR(7, "%s，%s")
    }

    enum class EnterLiveClassroom(
        code: Int,
        message: String,
        level: Int = 3,
        extra: String = "",
        reported: Boolean = true
    ) {
        NORMAL(0, "正常进入直播教室"),
        HTTP_ERROR(1, "%s，%s"),
        SOCKET_ERROR(2, "%s，%s"),
        /**
         * The two placeholders take uplink and then downlink network quality, in that order.
         */
        SHENG_WANG_NETWORK_FLUCTUATION(3, "网络质量：上行%s，下行%s"),
        SHENG_WANG_ERROR(4, "%s，%s"),
        /**
         * This template has five placeholders separated by hyphens, so five values fill the
         * message.
         */
        SHENG_TONG_ERROR(5, "%s-%s-%s-%s-%s"),
        RESOURCE_ERROR(6, "%s-%s"),
        OTHER_ERROR(7, "%s，%s")
    }

    enum class EXIT_LIVE_CLASSROOM(
        code: Int,
        message: String,
        level: Int = 4,
        extra: String = "",
        reported: Boolean = false
    ) {
        NORMAL(0, "正常退出直播教室"),
        SOCKET_ERROR(2, "%s"),
        OTHER_ERROR(8, "%s，%s")
    }

    enum class BeginLiveLesson(
        code: Int,
        message: String,
        level: Int = 5,
        extra: String = "",
        reported: Boolean = false
    ) {
        HTTP_ERROR(1, "%s，%s"),
        SOCKET_ERROR(2, "%s，%s"),
        SHENG_WANG_NETWORK_FLUCTUATION(3, "网络质量：上行%s，下行%s"),
        SHENG_WANG_ERROR(4, "%s，%s"),
        SHENG_TONG_ERROR(5, "%s-%s-%s-%s-%s"),
        RESOURCE_ERROR(6, "%s-%s"),
        OTHER_ERROR(7, "%s，%s")
    }

    enum class BeginDalvaLor(
        code: Int,
        message: String,
        level: Int = 6,
        extra: String = "",
        reported: Boolean = false
    ) {
        HTTP_ERROR(1, "%s，%s"),
        SHENG_TONG_ERROR(5, "%s-%s-%s-%s-%s"),
        RESOURCE_ERROR(6, "%s-%s"),
        OTHER_ERROR(7, "%s，%s")
    }

    enum class LogUpload(
        code: Int,
        message: String,
        level: Int = 7,
        extra: String = "",
        reported: Boolean = true
    ) {
        NORMAL(0, "上传日志成功"),
        OTHER_ERROR(7, "%s，%s")
    }

    enum class OTHER(
        code: Int,
        message: String,
        level: Int = 8,
        extra: String = "",
        reported: Boolean = false
    ) {
        HTTP_ERROR(1, "%s，%s"),
        OTHER_ERROR(7, "%s，%s")
    }
}
