/*
 * Watches API responses and saves failed business results to the error log, without altering what
 * the caller receives. intercept lets the request go through first. Then, for API server responses
 * other than the error-report endpoint itself, it reads a copy of the body and parses it as
 * BaseResult. On failure it pulls course ids from the JSON request body to build a context string
 * for ErrorLogUtil. Both private readers return an empty string when there is nothing to read.
 */
package app.net

import app.config.AppEndpoint
import app.log.ErrorLogUtil
import com.melledor.utils.logger.Logger
import app.utils2.parseJson
import com.melledor.common.network.BaseResult
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource
import org.json.JSONObject
import java.nio.charset.Charset

class ErrorReportInterceptor : Interceptor {

    /**
     * Writes the request body into an in-memory buffer and decodes it as UTF-8; a missing body or
     * a write error yields an empty string.
     */
    private fun readRequestBody(request: Request?): String {
        if (request == null) return ""
        val requestBody = request.body()
        if (requestBody != null) {
            try {
                val buffer = Buffer()
                requestBody.writeTo(buffer)
                val charset = Charset.forName("utf-8")
                return buffer.readString(charset)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return ""
    }


    /**
     * Exceptions from chain.proceed reach the caller; anything thrown later while reporting is
     * logged, and the response is returned unchanged.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        //获取主要部分
        val request = chain.request()
        val httpUrl = request.url()
        val url = httpUrl.toString()

        val path = httpUrl.url().path
        val method = request.method()

        val response = chain.proceed(request)

        try {
            //排除自身上报错误
            if (path != "/hp-client/client-error/save") {
                //只处理API服务器的请求
                if (url.contains(AppEndpoint.API_SERVER.current)) {

                    // The body is read from a buffered copy, so the response returned below can
                    // still be consumed in full by the caller.
                    val baseResult = readResponseBody(response).parseJson(BaseResult::class.java)
                    // Only unsuccessful results are reported, and code 101, the value of
                    // ErrorCode.TOKEN_LOGIN_ELSEWHERE, is left out.
                    val errorCode = baseResult.errorCode
                    //记录被拦截的接口及相关信息
                    if (!baseResult.success && errorCode != 101) {
                        var courseDetailId: Int? = null
                        var courseSectionId: Int? = null
                        var e: Exception? = null

                        try {
                            // getInt throws when a key is missing: if courseDetailId is absent
                            // both ids stay null, and if only courseSectionId is absent the detail
                            // id is kept; a non-JSON or empty body also lands in the catch.
                            val jsonObject = JSONObject(readRequestBody(request))
                            courseDetailId = jsonObject.getInt("courseDetailId")
                            courseSectionId = jsonObject.getInt("courseSectionId")
                        } catch (exception: Exception) {
                            e = exception
                        }

                        if (e != null) {
                            Logger.log("${e.message}")
                        }

                        var additional = ""

                        if (courseDetailId != null) {
                            additional += "courseDetailId_$courseDetailId"
                        }

                        if (courseSectionId != null) {
                            additional += " , courseSectionId_$courseSectionId"
                        }

                        // For example, ids 5 and 7 with path /a/b give courseDetailId_5 ,
                        // courseSectionId_7 , /a/b, and with no ids the string is just /a/b.
                        additional += if (additional.isBlank()) {
                            path
                        } else {
                            " , $path"
                        }

                        ErrorLogUtil.instance.saveApiErrorToLog(ApiException(baseResult.errorCode, baseResult.errorMessage
                                ?: "", baseResult.currentTimestamp), additional, courseDetailId)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log("${e.message}")
        }
        return response
    }

    /**
     * 读取返回结果
     *
     * @param response [Response]
     * @return [String]
     */
    private fun readResponseBody(response: Response?): String {
        var responseBodyString = ""
        // Only 2xx responses are read; any other status gives an empty string, which then goes to
        // parseJson.
        if (response?.isSuccessful == true) {//如果响应码是2xx，则请求成功
            val responseBody = response.body()

            val contentLength = responseBody?.contentLength()
            var source: BufferedSource? = null
            if (responseBody != null) {
                source = responseBody.source()
            }
            // request(Long.MAX_VALUE) pulls the whole body into the source's buffer; if it fails,
            // the error is printed and whatever was buffered is still used.
            try {
                //Buffer the entire body.
                source?.request(Long.MAX_VALUE) // Buffer the entire body.
            } catch (e: Exception) {
                e.printStackTrace()
            }

            var buffer: Buffer? = null
            if (source != null) {
                buffer = source.buffer()
            }
            var charset: Charset? = Charset.forName("utf-8")
            // Reading from a clone leaves the source buffer intact for the caller; a length of -1,
            // meaning unknown, still passes this check and is read.
            if (contentLength != 0L && buffer != null) {
                responseBodyString = buffer.clone().readString(charset!!)
            }
        }
        return responseBodyString
    }

}
