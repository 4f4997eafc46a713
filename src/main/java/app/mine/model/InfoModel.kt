/*
 * Wraps the app's second API service in suspend calls for profile, coin, coupon, update, logout
 * and share-report requests. Each call builds its request, with JSON bodies made from maps by
 * toJsonRequestBody, and unwraps the reply with awaitData or awaitResult. The coin calls also copy
 * the returned totals into UserSession.CoinManager, so getCoinCnt and addCoin share one cached
 * state. addCoin also records, per calendar day, whether the daily-limit error has already been
 * raised.
 */
package app.mine.model

import app.config.UserSession
import app.download.AppUtils
import app.download.DownloadUtils
import app.download.toJsonRequestBody
import app.module.base.AppModuleBase
import app.net.ACZRetrofitClient
import app.net.ApiException
import app.net.awaitData
import app.net.awaitResult
import app.utils2.AppUtils as ContextUtils
import app.utils2.DeviceUtil
import app.utils2.PackageUtils
import com.melledor.common.entity.AddCoinResultBean
import com.melledor.common.entity.CoinCntBean
import com.melledor.common.entity.CouponData
import com.melledor.common.entity.RandomNameData
import com.melledor.common.entity.UpdateInfo
import com.melledor.common.entity.UserInfo
import com.melledor.common.network.BaseResult
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InfoModel : AppModuleBase() {

    suspend fun getUpdateInfo(appId: Int, buildId: Int): UpdateInfo {
        val res = ACZRetrofitClient.instance.getIApiService2().getUpdateInfo(appId, buildId)
        return res.awaitData()
    }

    suspend fun getCouponInfo(): CouponData {
        val res = ACZRetrofitClient.instance.getIApiService2().getFirstCoupon()
        return res.awaitData()
    }

    /**
     * 获取金币总数
     */
    suspend fun getCoinCnt(): CoinCntBean {
        return withContext(Dispatchers.IO) {
            val res = ACZRetrofitClient.instance.getIApiService2().getCoinCount()
            val coinCntBean = res.awaitData<CoinCntBean>()
            // The three counters are written in the same order addCoin uses, so the session holds
            // the latest server totals after either call.
            UserSession.CoinManager.setCoinCnt(coinCntBean.coinCnt)
            UserSession.CoinManager.setCoinCntRemainToday(coinCntBean.coinCntRemainToday)
            UserSession.CoinManager.setDailyUserCoinCntLimit(coinCntBean.dailyUserCoinCntLimit)
            coinCntBean
        }
    }

    /**
     * 获取用户信息
     */
    suspend fun getUserInfo(id: Long): UserInfo {
        val res = ACZRetrofitClient.instance.getIApiService2().getUserInfo(id)
        return res.awaitData()
    }

    /**
     * 获取随机名称
     */
    suspend fun getRandomName(sex: Int): RandomNameData {
        val res = ACZRetrofitClient.instance.getIApiService2().getRandomName(sex)
        return res.awaitData()
    }

    /**
     * 保存信息
     */
    suspend fun saveInfo(
        id: Long,
        portrait: String,
        enName: String,
        birDate: String,
        sex: Int
    ): Any {
        // The id goes both into the JSON body and as the separate first argument of
        // updateUserInfo.
        val map = mutableMapOf<String, Any>()
        map["id"] = id
        map["portrait"] = portrait
        map["enName"] = enName
        map["birDate"] = birDate
        map["sex"] = sex
        val body = map.toJsonRequestBody()
        val res = ACZRetrofitClient.instance.getIApiService2().updateUserInfo(id, body)
        return res.awaitData()
    }

    suspend fun downloadUpdate(
        url: String,
        startBlock: suspend () -> Unit = {},
        progressUpdateBlock: suspend (Int) -> Unit = {},
        completeBlock: suspend (File) -> Unit = {},
        errorBlock: suspend (e: Exception) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            // The APK folder is a directory named apk inside the parent of the external cache
            // directory. DownloadUtils receives the callbacks unchanged and reports start,
            // progress, completion or error through them.
            val parent: File? = ContextUtils.getApplication().externalCacheDir?.parentFile?.absoluteFile
            val savePath = "${parent}/apk"
            DownloadUtils.downloadFile(
                savePath,
                url,
                startBlock,
                progressUpdateBlock,
                completeBlock,
                errorBlock
            )
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // The channel name and the device code both depend on AppUtils.isPad(). A missing
            // version name is sent as an empty string.
            val params = mapOf(
                "channel" to if (AppUtils.isPad()) "HIPPO_ANDROID_PAD" else "HIPPO_ANDROID_MOBILE",
                "device" to if (AppUtils.isPad()) 4 else 2,
                "appVersion" to (PackageUtils.getVersionName() ?: ""),
                "osVersion" to Build.VERSION.SDK_INT,
                "attach" to DeviceUtil.getDeviceInfo(),
            )
            val body = params.toJsonRequestBody()
            // The reply value is not used; the call matters only for whether it completes.
            ACZRetrofitClient.instance.getIApiService2().logout(body).awaitData<Any>()
        }
    }

    suspend fun shareFeedBack(
        classId: Int,
        courseId: Int
    ): BaseResult<Any> {
        return withContext(Dispatchers.IO) {
            val mutableMap = mutableMapOf<String, Any>()
            // Only courseId goes into the body, under the key courseDetailId. The whole BaseResult
            // is returned rather than just its data.
            mutableMap["courseDetailId"] = courseId
            val body = mutableMap.toJsonRequestBody()
            val result = ACZRetrofitClient.instance.getIApiService2().shareReport(body)
            result.awaitResult()
        }
    }

    suspend fun addCoin(count: Int, courseDetailId: Int, courseSectionId: Int = 0): AddCoinResultBean {
        return withContext(Dispatchers.IO) {
            val map = mutableMapOf<String, Any>()
            map["count"] = count
            map["userId"] = UserSession.CoinManager.getUserId()
            map["courseDetailId"] = courseDetailId
            map["courseSectionId"] = courseSectionId
            val body = map.toJsonRequestBody()
            val res = ACZRetrofitClient.instance.getIApiService2().increaseCoinCount(body)
            // awaitResult is used here instead of awaitData because the server timestamp on the
            // wrapper is needed below.
            val resultData = res.awaitResult<AddCoinResultBean>()
            val data = resultData.data
            UserSession.CoinManager.setCoinCnt(data.coinCnt)
            UserSession.CoinManager.setCoinCntRemainToday(data.coinCntRemainToday)
            UserSession.CoinManager.setDailyUserCoinCntLimit(data.dailyUserCoinCntLimit)
            // Dates are compared as yyyy-MM-dd strings, so any two timestamps on the same calendar
            // day give equal text.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            // Suppose coinCntRemainToday is 0 and the stored date is from an earlier day. This
            // call saves today's date and throws ApiException. A second call on the same day finds
            // the dates equal, sets the matched flag to true and returns the data without
            // throwing.
            if (data.coinCntRemainToday <= 0) {
                val lastSavedDate = UserSession.CoinManager.getLastCoinDate()
                val currentDate = simpleDateFormat.format(resultData.currentTimestamp)
                val equals = lastSavedDate == currentDate
                UserSession.CoinManager.setDateMatched(equals)
                if(!equals){
                    UserSession.CoinManager.setLastCoinDate(currentDate)
                    // The session counters were already updated above, so they hold the new totals
                    // even though the caller gets this exception instead of the data.
                    throw ApiException(10002, "今日获取金币已到上限", resultData.currentTimestamp)
                }
            }
            data
        }
    }
}
