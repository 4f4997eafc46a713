/*
 * Records client errors in the local Logger and on the server. saveApiErrorToLog keeps only
 * ApiException codes found in its table and hands them to saveErrorLog, which logs a JSON
 * LocalErrorLogBean and then calls uploadErrorLog. The upload runs in an IO coroutine, so callers
 * return at once. It fills in a timestamp when none is given, adds session and app fields, and
 * posts the map, printing rather than rethrowing any exception.
 */
package app.log

import app.config.ServerConfig
import app.config.UserSession
import app.download.toJsonRequestBody
import app.net.ACZRetrofitClient
import app.net.ApiException
import app.utils2.PackageUtils
import com.melledor.utils.logger.Logger
import app.utils2.toJson
import com.melledor.common.entity.LocalErrorLogBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.URL
import java.net.URLConnection

object ErrorLogUtil {

    /** The same object, under the name some callers use. */
    val instance: ErrorLogUtil
        get() = this


    /**
     * 根据异常code，保存本地错误日志
     */
    fun saveApiErrorToLog(
        apiException: ApiException,
        description: String,
        courseDetailId: Int?
    ) {
        // Assigned once in each matched branch; the else branch returns before they are read, so
        // unlisted codes produce neither a local log nor an upload.
        val errorType: Int
        val errorCode: Int
        // 将接口错误码映射为日志的错误类型和错误码，其余错误码不记录
        when (apiException.errorCode) {
            // 80020001 to 80020004 keep their last digits under type 2, e.g. 80020003 gives type
            // 2, code 20003.
            80020001 -> {
                errorType = 2
                errorCode = 20001
            }
            80020002 -> {
                errorType = 2
                errorCode = 20002
            }
            80020003 -> {
                errorType = 2
                errorCode = 20003
            }
            80020004 -> {
                errorType = 2
                errorCode = 20004
            }
            // 80020006 maps to 20005; 80020005 is not listed and falls to else.
            80020006 -> {
                errorType = 2
                errorCode = 20005
            }
            // 80020010 to 80020013 become type 4 codes 40001 to 40004, and 80020015 becomes 40005;
            // 80020014 is not listed and is dropped.
            80020010 -> {
                errorType = 4
                errorCode = 40001
            }
            80020011 -> {
                errorType = 4
                errorCode = 40002
            }
            80020012 -> {
                errorType = 4
                errorCode = 40003
            }
            80020013 -> {
                errorType = 4
                errorCode = 40004
            }
            80020015 -> {
                errorType = 4
                errorCode = 40005
            }
            else -> {
                return
            }
        }
        // The message is the numeric code joined to errorMessage with no separator, e.g. 80020001
        // and "x" give "80020001x"; a non-null currentTimestamp spares the upload its network time
        // lookup.
        saveErrorLog(
            errorType,
            errorCode,
            apiException.errorCode.toString() + apiException.errorMessage,
            description,
            apiException.currentTimestamp,
            courseDetailId,
        )
    }

    /**
     * 保存错误日志
     */
    fun saveErrorLog(
        errorType: Int = 0,
        errorCode: Int = 0,
        errorMessage: String = "",
        otherDescription: String = "",
        currentTimeStamp: Long? = null,
        courseDetailId: Int? = null
    ) {
        // 存入日志
        val localLog = LocalErrorLogBean(errorType, errorCode, errorMessage, otherDescription)
        // The local record keeps no timestamp or courseDetailId; those reach only the upload.
        Logger.log(localLog.toJson())
        // 保存日志到服务器
        uploadErrorLog(
            errorType,
            errorCode,
            errorMessage,
            currentTimeStamp,
            courseDetailId,
            otherDescription
        )
    }

    /**
     * 立即保存错误日志：时间取本机当前时间，不再查询网络时间
     */
    fun saveErrorLogInstant(errorType: Int, errorCode: Int, errorMessage: String) {
        // The non-null timestamp skips the network time request, and the null courseDetailId
        // leaves that key out of the upload.
        saveErrorLog(errorType, errorCode, errorMessage, "", System.currentTimeMillis())
    }

    /**
     * 保存日志到服务器
     */
    fun uploadErrorLog(
        errorType: Int,
        errorCode: Int,
        errorDescription: String,
        errorTimestamp: Long?,
        courseDetailId: Int? = null,
        attach: String? = null
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // 获取当前时间戳(尽量为网络时间戳)
                val timestamp =
                    errorTimestamp ?: try {
                        // Runs only when errorTimestamp is null: the connection's Date header
                        // becomes the time, which URLConnection reports as 0 when the header is
                        // absent; any exception falls back to the device clock.
                        val webUrl = URL(ServerConfig.localize("https://www.baidu.com/"))
                        val urlConnection: URLConnection = webUrl.openConnection()
                        urlConnection.connect()
                        urlConnection.date
                    } catch (e: Exception) {
                        e.printStackTrace()
                        System.currentTimeMillis()
                    }

                // 错误内容
                val params: MutableMap<String, Any> = mutableMapOf()
                // 错误描述
                params["errorDescription"] = errorDescription
                // 发生错误的时间戳
                params["errorTime"] = timestamp
                // 错误类型
                params["errorType"] = errorType
                // A zero id leaves the userId key out entirely instead of sending 0.
                if (UserSession.getUserId() != 0L) {
                    params["userId"] = UserSession.getUserId() // 用户ID,若未登录则可以不传
                }
                // 客户端类型
                params["appId"] = 8

                // A null version name becomes an empty string, so the key is still present.
                params["clientVersion"] = PackageUtils.getVersionName() ?: ""

                // 错误码
                params["errorCode"] = errorCode

                params["phone"] = UserSession.getPhone()
                // 课程详情ID
                if (courseDetailId != null) {
                    // A null courseDetailId or attach omits its key; saveErrorLog passes
                    // otherDescription as attach, so its default empty description still sends an
                    // empty attach.
                    params["courseDetailId"] = courseDetailId
                }
                // 附加内容
                attach?.let { params["attach"] = it }

                // The return value is unused, so only a thrown exception, caught below, marks a
                // failed upload.
                ACZRetrofitClient.getIApiService2()
                    .saveClientError(params.toJsonRequestBody())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
