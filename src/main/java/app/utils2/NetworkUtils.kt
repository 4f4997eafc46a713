/*
 * Answers connectivity questions through the application's ConnectivityManager, reached via
 * AppUtils.application, and can fetch the public IP address from a remote JSON service. On API 23
 * (M) and up each check reads the NetworkCapabilities of the active network; below that it falls
 * back to the older NetworkInfo. isConnected requires validated internet on newer versions but
 * only a connected NetworkInfo on older ones, so the two paths can answer differently for the same
 * network.
 */
package app.utils2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class NetworkUtils {

    companion object NetworkUtilsCompanion {

        /**
         * Performs a blocking HTTP GET and returns the ip field of the response's data object. A
         * non-200 status, a non-zero code, malformed JSON or any exception all yield an empty
         * string, so the nullable return is never null. On the main thread Android's network check
         * throws, which also lands in the catch.
         */
        fun fetchIpAddress(): String? {
            var ipAddress = ""
            try {
                val url = URL("http://ip.taobao.com/service/getIpInfo2.php?ip=myip")
                val connection = url.openConnection() as HttpURLConnection
                connection.useCaches = false
                connection.requestMethod = "GET"
                //设置用户浏览器请求头，模拟Windows Chrome浏览器
                connection.setRequestProperty(
                    "user-agent",
                    "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36"
                )
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    //将返回的输入流转换成字符串
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    val sb = StringBuilder()
                    var line: String? = null
                    line = bufferedReader.readLine()
                    // Lines are rejoined with newline separators so JSONObject parses the whole
                    // body as one document.
                    while (line != null) {

                        sb.append(line + "\n")
                        line = bufferedReader.readLine()
                    }
                    //解析JSON数据
                    val jsonObject = JSONObject(sb.toString())
                    // getString coerces a numeric code of 0 to "0", so both number and string
                    // forms match the check below; a missing key throws into the outer catch.
                    val code = jsonObject.getString("code") //返回码
                    if (code == "0") { //如果为0，则访问成功，否则IP接口异常
                        val data = jsonObject.getJSONObject("data")
                        val ip = data.getString("ip")
                        Log.e("\u63d0\u793a", "\u60a8\u7684IP\u5730\u5740\u662f\uff1a$ip")
                        ipAddress = ip
                    } else Log.e("\u63d0\u793a", "IP\u63a5\u53e3\u5f02\u5e38\uff0c\u65e0\u6cd5\u83b7\u53d6IP\u5730\u5740\uff01")
                } else Log.e("\u63d0\u793a", "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u65e0\u6cd5\u83b7\u53d6IP\u5730\u5740\uff01")
            } catch (e: Exception) {
                Log.e("\u63d0\u793a", "\u83b7\u53d6IP\u5730\u5740\u65f6\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u662f\uff1a$e")
            }
            return ipAddress
        }


        /**
         * Returns the NetworkType that represents the current network connection.
         *
         * @return the NetworkType of the current active network
         */

        @JvmStatic
        fun getNetworkType(): NetworkType {
            val connectivityManager =
                AppUtils.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Wi-Fi is tested before cellular, so a network reporting both transports counts as
            // WIFI; other transports, such as Ethernet, fall through to NONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities: NetworkCapabilities? =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                // Null capabilities, for example when there is no active network, skip both checks
                // and end as NONE.
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return NetworkType.WIFI
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return NetworkType.MOBILE
                    }
                }
            } else {

                // A missing or not-yet-connected network returns NONE at once; connected types
                // other than mobile or Wi-Fi also end as NONE below.
                val activeNetInfo = connectivityManager.activeNetworkInfo
                if (activeNetInfo == null || !activeNetInfo.isConnected) {
                    return NetworkType.NONE
                }
                val nType = activeNetInfo.type
                if (nType == ConnectivityManager.TYPE_MOBILE) {
                    return NetworkType.MOBILE
                } else if (nType == ConnectivityManager.TYPE_WIFI) {
                    return NetworkType.WIFI
                }
            }
            return NetworkType.NONE
        }

        /**
         * Returns true if the network is connected, false otherwise.
         *
         * @return true if the network is connected, false otherwise
         */

        @JvmStatic
        fun isConnected(): Boolean {
                val connectivityManager =
                    AppUtils.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Both INTERNET and VALIDATED must be present, so a Wi-Fi network that has not
                // passed the system's connectivity check still counts as disconnected here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val networkCapabilities: NetworkCapabilities? =
                        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    return networkCapabilities != null &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                } else {
                    val activeNetInfo = connectivityManager.activeNetworkInfo
                    return activeNetInfo != null && activeNetInfo.isConnected
                }
            }

        /**
         * Returns true if the network is not connected, false otherwise.
         *
         * @return true if the network is not connected, false otherwise
         */

        @JvmStatic
        fun isDisconnected(): Boolean = !isConnected()

        /**
         * Returns true if the network is WIFI, false otherwise.
         *
         * @return true if the network is WIFI, false otherwise
         */

        @JvmStatic
        fun isWifi(): Boolean {
                val connectivityManager =
                    AppUtils.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Only the transport is checked, not validation, so a Wi-Fi network without
                // working internet still returns true. On older versions the active NetworkInfo's
                // type is compared without checking isConnected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val networkCapabilities: NetworkCapabilities? =
                        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    return networkCapabilities != null &&
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                } else {
                    val activeNetInfo = connectivityManager.activeNetworkInfo
                    return activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_WIFI
                }
            }
    }

}
