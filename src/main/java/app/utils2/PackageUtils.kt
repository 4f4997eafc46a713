/*
 * Reads the app's package name, its version name and the developer option that destroys activities
 * when they are left. It also launches the system installer for a downloaded APK. Every lookup
 * uses the application context from AppUtils.
 */
package app.utils2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * 应用包信息(包名、版本)与安装包相关的工具
 */
object PackageUtils {

    /**
     * 当前应用的版本名，读取失败时为 null
     */
    @JvmStatic
    fun getVersionName(): String? {
        return try {
            val context = AppUtils.getApplication()
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    val versionName: String
        @JvmName("versionName") get() = getVersionName() ?: ""

    @JvmStatic
    fun getPackageName(): String {
        return AppUtils.getApplication().packageName
    }

    @JvmStatic
    fun getPackageName2(): String = getPackageName()

    /**
     * 开发者选项"不保留活动"是否打开
     */
    @JvmStatic
    fun isAlwaysFinishActivities(): Boolean {
        return Settings.Global.getInt(
            AppUtils.getApplication().contentResolver,
            Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0
        ) != 0
    }

    /**
     * 调起系统安装器安装 apk，7.0 及以上通过 FileProvider 提供文件
     */
    @JvmStatic
    fun installApk(context: Context, apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From N on, a file URI cannot be handed to another app, so a FileProvider content URI
        // with read permission is used instead. Its authority must match the provider declared in
        // the manifest.
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(context, context.packageName + ".fileProvider", apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }
}
