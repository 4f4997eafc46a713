/*
 * Defines numeric error codes as compile-time constants grouped by feature in nested classes. Each
 * group keeps its values in a companion object, so callers read them as
 * LogErrorCode.LoginErrorCode.code without creating any instance. The outer class holds no state
 * and only namespaces the groups.
 */
package app.log

/**
 * 错误码集合
 */
class LogErrorCode {

    /**
     * 未知错误
     */
    class UnKnownErrorCode {
        companion object {
            /**
             * This value has six digits, while every other group uses five-digit values.
             */
            const val code = 100001
        }
    }

    /**
     * 登录错误
     */
    class LoginErrorCode {
        companion object {
            const val code = 10001
        }
    }

    /**
     * 课表错误
     */
    class ClassSchErrorCode {
        companion object {
            const val code1 = 20001
            const val code2 = 20002
            const val code3 = 20003
            const val code4 = 20004
            const val code5 = 20005
        }
    }

    /**
     * 直播间错误码
     */
    class LiveRoomErrorCode {
        companion object {
            /**
             * Constant names count up by one, but the values skip numbers, so a name's suffix does
             * not match the value's last digits: code3 is 30004 and code10 is 30014.
             */
            const val code1 = 30001
            const val code2 = 30002
            const val code3 = 30004
            const val code4 = 30005
            const val code5 = 30006
            const val code6 = 30007
            const val code7 = 30008
            const val code8 = 30009
            const val code9 = 30012
            const val code10 = 30014
        }
    }

    /**
     * AI课错误
     */
    class DalvaLorErrorCode {
        companion object {
            /**
             * Here code1 through code17 map in step to 40001 through 40017.
             */
            const val code1 = 40001
            const val code2 = 40002
            const val code3 = 40003
            const val code4 = 40004
            const val code5 = 40005
            const val code6 = 40006
            const val code7 = 40007
            const val code8 = 40008
            const val code9 = 40009
            const val code10 = 40010
            const val code11 = 40011
            const val code12 = 40012
            const val code13 = 40013
            const val code14 = 40014
            const val code15 = 40015
            const val code16 = 40016
            const val code17 = 40017
        }
    }

    /**
     * Agora Error
     */
    class AgoraErrorCode {
        companion object {
            const val code = 50001
        }
    }

    /**
     * 生通错误
     */
    class ShengTongErrorCode {
        companion object {
            const val code1 = 60001
            const val code2 = 60002
            const val code3 = 30003
        }
    }
}
