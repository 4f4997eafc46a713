/*
 * Loads the user's coin count, new-user coupon, client config and update info, and drives an
 * update download, exposing each result to the UI through its own MutableLiveData. Requests go
 * through InfoModel, except config, which is fetched directly from the Retrofit client and written
 * into CoinManager instead of LiveData.
 */
package com.melledor.hippo.ui.main.viewmodel

import androidx.lifecycle.MutableLiveData
import com.melledor.common.base.ACZBaseViewModel
import app.config.UserSession.CoinManager
import com.melledor.common.entity.CoinCntBean
import com.melledor.common.entity.CouponData
import com.melledor.common.entity.UpdateInfo
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.mine.model.InfoModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class MainViewModel : ACZBaseViewModel() {

	private val mInfoModel = InfoModel()

	val mCoinLiveData = MutableLiveData<CoinCntBean>()

	//获取语聊币
	fun getCoinCnt() = launchOnMain {
		// postValue hands the value to the main thread, so observers see it on a later dispatch,
		// not immediately.
		mCoinLiveData.postValue(mInfoModel.getCoinCnt())
	}

	val mCouponLiveData = MutableLiveData<CouponData>()

	//新用户优惠券
	fun getCouponInfo() = launchOnMain {
		mCouponLiveData.postValue(launchOnIO { mInfoModel.getCouponInfo() })
	}

	//获取配置
	fun getConfig() = launchOnMain {
		val bean = withContext(Dispatchers.IO) {
			ACZRetrofitClient.getIApiService2().getClientConfig().awaitData()
		}
		// These three values are stored only in CoinManager, so no observer is notified; readers
		// must query CoinManager.
		CoinManager.setDailyCoinCntLimit(bean.dailyCoinCntLimit)
		CoinManager.setAheadEnterRoomTime(bean.aheadEnterRoomTime)
		CoinManager.setSlogan(bean.slogan)
	}

	val mUpdateLiveData = MutableLiveData<UpdateInfo>()

	/**
	 * Download events are split across four LiveData; the failure and start fields only ever
	 * receive true.
	 */
	val mDownloadFailureLiveData = MutableLiveData<Boolean>()
	val mDownloadProgressLiveData = MutableLiveData<Int>()
	val mDownloadCompleteLiveData = MutableLiveData<File>()
	val mDownloadStartLiveData = MutableLiveData<Boolean>()

	/**
	 * 请求更新
	 */
	fun getUpdateInfo() {
		launchOnMain {
			val info = launchOnIO {
				mInfoModel.getUpdateInfo(8, 20040210)
			}
			mUpdateLiveData.postValue(info)
		}
	}

	/**
	 * 下载更新
	 */
	fun downloadUpdate(url: String) {
		launchOnMain {
			mInfoModel.downloadUpdate(
					url,
					{mDownloadStartLiveData.postValue(true)},
					{ process ->
						mDownloadProgressLiveData.postValue(process)
					},
					{ apkFile ->
						mDownloadCompleteLiveData.postValue(apkFile)
					},
					{
						mDownloadFailureLiveData.postValue(true)
					})
		}
	}
}
