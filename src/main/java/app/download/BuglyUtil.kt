/*
 * Starts Bugly crash reporting with a CrashReport.UserStrategy and tags reports with a user id.
 * init reads the current process name from /proc and marks whether this process uploads. It fills
 * in channel, version and package name, points Bugly at a local server when one is configured, and
 * then calls initCrashReport.
 */
package app.download

import android.content.Context
import android.os.Process
import android.text.TextUtils
import app.config.ServerConfig
import com.tencent.bugly.crashreport.CrashReport
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class BuglyUtil {

    companion object {
        fun init(
            context: Context,
            debug: Boolean,
            appId: String?,
            channelId: String?,
            versionName: String?
        ) {
            val mPackageName = context.packageName
            val mProcessName = getProcessName(Process.myPid())
            // Bugly 初始化
            val strategy: CrashReport.UserStrategy = CrashReport.UserStrategy(context)
            // Only the process whose name equals the package name uploads. A name that can't be
            // read also counts as the upload process.
            strategy.setUploadProcess(mProcessName == null || mProcessName == mPackageName) // 设置是否为上报进程
            strategy.setAppChannel(channelId)
            strategy.setAppVersion(versionName)
            strategy.setAppPackageName(mPackageName)
            // With a local server set, Bugly reports there instead of to its own servers.
            ServerConfig.localServer()?.let { CrashReport.setServerUrl(it) }
            CrashReport.initCrashReport(context, appId, debug, strategy)
        }

        /**
         * The first line of /proc/<pid>/cmdline holds the process name. If the file can't be read,
         * the error is printed and null is returned.
         */
        private fun getProcessName(pid: Int): String? {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
                var processName = reader.readLine()
                if (!TextUtils.isEmpty(processName)) {
                    // The NUL separators in cmdline sort at or below ' ', so this trim strips them
                    // from both ends along with whitespace.
                    processName = processName.trim { it <= ' ' }
                }
                return processName
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
            return null
        }

        /**
         * 设置用户标识符
         */
        fun setUserId(userId: String?) {
            CrashReport.setUserId(userId)
        }

        /**
         * A Long id is sent as its decimal string, e.g. 42 becomes "42".
         */
        fun setUserId(userId: Long) = setUserId(userId.toString())
    }
}
