/*
 * Holds the integer error codes the server returns in a result's errorCode, named so that handlers
 * can branch on them.
 */
package app.net

class ErrorCode {
    companion object {
        /**
         * ErrorReportInterceptor skips this value by its literal 101, and ApiErrorHandleUtils
         * passes it back to the caller as well as showing a toast.
         */
        const val TOKEN_LOGIN_ELSEWHERE = 101

        const val PARAM_INVALID = 10001

        /**
         * 金币达到上限
         */
        const val COIN_LIMIT_REACHED = 10002

        /**
         * 登陆失效
         */
        const val TOKEN_EXPIRED = 102

        /**
         * 已提交
         */
        const val ALREADY_SUBMITTED = 202

        /**
         * Of the 80020xxx codes, only CLIENT_ERROR_80020016 has its own branch in
         * ApiErrorHandleUtils; the others fall to its default case.
         */
        const val CLIENT_ERROR_80020001 = 80020001

        const val CLIENT_ERROR_80020002 = 80020002

        const val CLIENT_ERROR_80020003 = 80020003

        const val CLIENT_ERROR_80020004 = 80020004

        const val CLIENT_ERROR_80020005 = 80020005

        const val CLIENT_ERROR_80020006 = 80020006

        const val CLIENT_ERROR_80020007 = 80020007

        const val CLIENT_ERROR_80020008 = 80020008

        const val CLIENT_ERROR_80020009 = 80020009

        const val CLIENT_ERROR_80020010 = 80020010
        const val CLIENT_ERROR_80020014 = 80020014

        const val CLIENT_ERROR_80020018 = 80020018

        const val CLIENT_ERROR_80020015 = 80020015

        const val CLIENT_ERROR_80020016 = 80020016

        const val CLIENT_ERROR_80020011 = 80020011

        const val CLIENT_ERROR_80020012 = 80020012

        const val CLIENT_ERROR_80020013 = 80020013
    }
}
