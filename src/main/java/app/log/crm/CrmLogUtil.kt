/*
 * Collects diagnostic text and sends login logs to a remote log endpoint. saveLoginLog runs on an
 * IO coroutine and may write a JSON CrmLogEntity to Logger. It then passes a detail string from
 * getDetailMessage to uploadCrmLog. getDetailMessage joins microphone and camera permission state,
 * ping results from getNetworkMessage and device info. uploadCrmLog adds user identity from
 * UserSession and posts everything as a JSON body.
 */
package app.log.crm

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.config.UserSession
import app.download.NetTools
import app.download.launchCoroutine
import app.download.toJsonRequestBody
import app.net.ACZRetrofitClient
import app.utils2.AppUtils as AppContext
import app.utils2.DeviceUtil
import com.melledor.utils.logger.Logger
import app.utils2.toJson
import com.melledor.common.entity.PingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CrmLogUtil {

    companion object {

        /**
         * Only read in the shown code; while it stays blank, every getNetworkMessage call runs the
         * pings again.
         */
        private var networkMessage = ""
        private var detailMessage = ""

        fun saveLoginLog(login: CrmLogUserAction.Login){
            launchCoroutine(Dispatchers.IO) {
                // The local Logger entry depends on reported, but the upload below runs in both
                // cases, and each getDetailMessage call rebuilds the detail string.
                if (login.reported){
                    val detail = getDetailMessage()
                    Logger.log(CrmLogEntity(login.level, login.code, login.message, detail).toJson())
                }
                // The level goes out as optType and the code as a string, with courseDetailId
                // fixed at 0 and an empty logUrl.
                uploadCrmLog(login.level, login.code.toString(), login.message, 0, "", getDetailMessage())
            }
        }

        // Pings the service hosts unless a network message is already present
        @Synchronized
        suspend fun getNetworkMessage(): String {
            return withContext(Dispatchers.IO) {
                if (networkMessage.isBlank()) {
                    StringBuilder().run {
                        listOf(
                            "socket.service.example",
                            "api.service.example",
                            "oss.service.example",
                            "client.service.example",
                        ).forEach {
                            val entity = PingEntity(it, 5, 20, StringBuffer())
                            // avgTime and packetLoss are read from the entity after runPing
                            // returns, one host after another.
                            NetTools.runPing(entity)
                            append("ping ${it} \n")
                            // Each host adds three lines: the host, the average latency in ms and
                            // the packet loss percent.
                            append("平均延时 ${entity.avgTime}ms \n")
                            append("丢包率 ${entity.packetLoss}% \n")
                        }
                        toString()
                    }
                } else {
                    networkMessage
                }
            }
        }

        suspend fun getDetailMessage(): String {
            val isRecordAudioGranted = isPermissionGranted(Manifest.permission.RECORD_AUDIO)
            val isCameraGranted = isPermissionGranted(Manifest.permission.CAMERA)
            // The microphone and camera labels each show granted or not granted, so one line
            // reports both permissions.
            val permissionMsg = "麦克风：${if (isRecordAudioGranted) "已授权" else "未授权"} ，"
                .plus(" 摄像头：${if (!isCameraGranted) "未授权" else "已授权"}")
            // Builds three dash-prefixed lines; the ping block already ends in a newline, so a
            // blank line precedes the device info.
            detailMessage = "- ${permissionMsg}\n"
                .plus("- ${getNetworkMessage()}\n")
                .plus("- ${DeviceUtil.getDeviceInfo()}")
            return detailMessage
        }

        private fun isPermissionGranted(permission: String): Boolean {
            // Checks against the application context, so no Activity is needed; any result other
            // than PERMISSION_GRANTED gives false.
            return ContextCompat.checkSelfPermission(
                AppContext.application,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        @SuppressLint("CheckResult")
        suspend fun uploadCrmLog(
            optType: Int,
            errorCode: String,
            errorMessage: String,
            courseDetailId: Int,
            logUrl: String,
            attach: String
        ) {
            // userId and phone are read from UserSession at call time, and the keys become the
            // JSON field names.
            val params = mapOf(
                "userId" to UserSession.coinManager.getUserId(),
                "phone" to UserSession.coinManager.getPhone(),
                "optType" to optType,
                "errorCode" to errorCode,
                "errorMessage" to errorMessage,
                "courseDetailId" to courseDetailId,
                "logUrl" to logUrl,
                "attach" to attach,
            )
            ACZRetrofitClient.iApiService
                .postCrmLog(params.toJsonRequestBody())
        }
    }

    /**
     * saveLoginLog fills this from a login: level to userAction, code to feedbackResultCode,
     * message to feedbackMessage.
     */
    data class CrmLogEntity(
        val userAction: Int,
        val feedbackResultCode: Int,
        val feedbackMessage: String,
        val detail: String
    )
}
