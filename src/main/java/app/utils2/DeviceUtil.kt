/*
 * Builds a one-line, comma-separated device report with Chinese labels: app version, Android
 * release and SDK level, build identifiers, RAM and storage as available/total, network kind,
 * smallest width and display metrics. getDeviceInfo is the one public entry. It calls private
 * readers that query ActivityManager, StatFs on the external storage path, system Resources and
 * NetworkUtils, and passes the byte counts through formatSize. Nothing is cached, so each call
 * queries the system again.
 */
package app.utils2

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Environment
import android.os.StatFs

class DeviceUtil {


    companion object {

        fun getDeviceInfo():String{
            //app版本号
            val appVersion =PackageUtils.getVersionName()
            //Android版本
            val androidVersion ="${Build.VERSION.RELEASE}_${Build.VERSION.SDK_INT}"
            //产品名称
            val productName =Build.PRODUCT
            //硬件制造商
            val manufacturer =Build.MANUFACTURER
            //系统定制商
            val brand =Build.BRAND
            //手机型号
            val model =Build.MODEL
            //硬件名称
            val hardware =Build.HARDWARE
            //剩余RAM/总RAM
            val availableMem = getAvailableMemory()
            val totalMem = getTotalMemory()
            val availableMemStr = formatSize(availableMem)
            val totalMemStr = formatSize(totalMem)
            //剩余ROM/总ROM
            val availableStorage = getAvailableStorage()
            val totalStorage = getTotalStorage()
            val availableStorageStr = formatSize(availableStorage)
            val totalStorageStr = formatSize(totalStorage)
            //当前使用网络
            val networkType =getNetworkType()
            //SmallestWidth
            val smallestWidth = getSmallestScreenWidth()
            //DisplayMetrics
            val displayMetrics = getDisplayMetricsText()
            // The trailing "" only ends the concatenation; the result reads like "APP版本：x,
            // Android版本：14_34, …" with each label followed by a full-width colon.
            val deviceInfo: String = "APP版本："+appVersion +
                    ", Android版本："+androidVersion +
                    ", 产品名称："+productName +
                    ", 硬件制造商："+manufacturer +
                    ", 系统定制商："+brand +
                    ", 手机型号："+model +
                    ", 硬件名称："+hardware +
                    ", 内存RAM："+availableMemStr +
                    "/"+totalMemStr +
                    ", 闪存ROM："+availableStorageStr+
                    "/"+totalStorageStr+
                    ", 当前使用网络："+networkType+
                    ", SmallestWidth："+smallestWidth+
                    ", DisplayMetrics："+displayMetrics+
                ""
            return deviceInfo
        }

        //获取RAM总内存
        private fun getTotalMemory(): Long {
            val activityManager = AppUtils.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Fills a fresh MemoryInfo and returns totalMem, the device RAM in bytes.
            return activityManager?.let {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                memoryInfo.totalMem
            } ?: 0L
        }

        //获取RAM剩余内存
        private fun getAvailableMemory(): Long {
            val activityManager = AppUtils.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Same query as getTotalMemory, but returns availMem, the RAM currently available in
            // bytes.
            return activityManager?.let {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                memoryInfo.availMem
            } ?: 0L
        }

        //获取ROM总内存
        private fun getTotalStorage(): Long {
            val path: String = Environment.getExternalStorageDirectory().getPath()
            val statFs = StatFs(path)
            // Block size times block count, both Long, so large volumes do not overflow Int
            // arithmetic.
            val totalBytes = statFs.blockSizeLong * statFs.blockCountLong
            return totalBytes
        }

        //获取ROM剩余内存
        private fun getAvailableStorage(): Long {
            val path: String = Environment.getExternalStorageDirectory().getPath()
            val statFs = StatFs(path)
            // availableBlocksLong counts the blocks usable by apps, which can be fewer than all
            // free blocks.
            val availableBytes = statFs.blockSizeLong * statFs.availableBlocksLong
            return availableBytes
        }

        //获取SmallestWidth-SmallestScreenWidth
        private fun getSmallestScreenWidth(): String {
            try {
                // Reads the system Resources rather than the app's, giving text like "411dp", or
                // "" if the lookup throws.
                val smallestScreenWidth = Resources.getSystem().getConfiguration().smallestScreenWidthDp
                return smallestScreenWidth.toString() +"dp"
            } catch (e:Exception) {
                return ""
            }
        }

        //获取DisplayMetrics
        private fun getDisplayMetricsText(): String {
            try {
                val displayMetrics = Resources.getSystem().getDisplayMetrics()
                // DisplayMetrics.toString() gives the framework's own dump of density and
                // pixel-size fields.
                val metricsInfo = displayMetrics.toString()
                return metricsInfo
            } catch (e:Exception) {
                return ""
            }
        }

        //获取网络类型
        private fun getNetworkType(): String {
            var ret = ""
             // NetworkUtils.getNetworkType() can be called twice here, and any result other than
             // WIFI or MOBILE reports "无网络".
             if(NetworkUtils.getNetworkType() == NetworkType.WIFI){
                 ret = "WIFI"
             }else if(NetworkUtils.getNetworkType() == NetworkType.MOBILE){
                 ret = "手机网络"
             }
            else{
                 ret = "无网络"
             }
            return  ret
        }
        /**
         * Reports this process's heap figures: memoryClass is printed to stdout, then maxMemory,
         * totalMemory and freeMemory from Runtime are divided by 1,048,576 to give MB.
         */
        private fun getMemoryInfo(): String {
            // 应用内存大小 当程序内存使用超过它时抛出java.lang.OutOfMemoryError异常
            val am = AppUtils.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val lm = am.memoryClass
            println("memory: $lm")
            // Return the maximum amount of memory that the VM will attempt to use in bytes
            // 返回应用程序分配的最大内存
            val maxMemory = Runtime.getRuntime().maxMemory()

            // Returns the total amount of memory in the Java virtual machine in bytes.
            // 返回Java虚拟机已经分配的内存
            val totalMemory = Runtime.getRuntime().totalMemory()

            // Returns the amount of free memory in the Java Virtual Machine in bytes.
            // 返回Java虚拟机的空闲内存大小
            val freeMemory = Runtime.getRuntime().freeMemory()

            return "maxMemory: " + (maxMemory * 1.0 / (1024 * 1024)).toFloat() +
                    " totalMemory:" + (totalMemory * 1.0 / (1024 * 1024)).toFloat() +
                    " freeMemory:" + (freeMemory * 1.0 / (1024 * 1024)).toFloat()
        }
        //显示libs的版本号
        private fun getLibraryVersion():String{
            return "1.0-1"
        }
        private fun formatSize(bytes: Long): String {
            // Each tier needs strictly more than one unit, so 1,073,741,824 bytes shows
            // "1024.00MB", any count up to 1,024 bytes including 0 shows "1KB", and 3,221,225,472
            // bytes gives "3.00GB"; String.format uses the default locale, so the decimal mark may
            // be a comma.
            var formatted: String = if (bytes / 1024.0 / 1024 / 1024 > 1) {
                String.format("%.2f", bytes / 1024.0 / 1024 / 1024) + "GB"
            } else if (bytes / 1024.0 / 1024 > 1) {
                String.format("%.2f", bytes / 1024.0 / 1024) + "MB"
            } else if (bytes / 1024.0 > 1) {
                String.format("%.2f", bytes / 1024.0) + "KB"
            } else {
                "1KB"
            }
            return formatted
        }
    }
}
