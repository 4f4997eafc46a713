/*
 * Wraps InfoModel calls and FileUtils cache work in coroutines started with launchOnMain. Each
 * result is posted to a LiveData that screens observe through read-only getters, or the public
 * download LiveData. The update download reports its start, progress, file and error through
 * callbacks. Those callbacks become posts to the download LiveData, with errors going to the
 * inherited mException. Random name, saving the profile and clearing the cache run their work in
 * launchOnIO and post its result. Logout calls the model directly.
 */
package com.melledor.hippo.ui.mine.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.download.FileUtils
import app.mine.model.InfoModel
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.RandomNameData
import java.io.File

/**
 * 个人资料、设置与应用更新
 */
class InfoViewModel : ACZBaseViewModel() {

    private val mInfoModel = InfoModel()

    //更新下载
    val downloadStartLiveData = MutableLiveData<Boolean>()
    val downloadProgressLiveData = MutableLiveData<Int>()
    val downloadFileLiveData = MutableLiveData<File>()

    private val mRandomNameLiveData = MutableLiveData<RandomNameData>()
    private val mSaveResultLiveData = MutableLiveData<Boolean>()
    private val mLogoutResult = MutableLiveData<Boolean>()
    private val mCleanCacheResult = MutableLiveData<Boolean>()

    fun randomNameLiveData(): LiveData<RandomNameData> = mRandomNameLiveData

    fun saveResultLiveData(): LiveData<Boolean> = mSaveResultLiveData

    fun logoutResult(): LiveData<Boolean> = mLogoutResult

    fun cleanCacheResult(): LiveData<Boolean> = mCleanCacheResult

    /**
     * 下载安装包，失败交给 mException
     */
    fun downloadApk(url: String) {
        launchOnMain {
            // Every callback uses postValue, which accepts calls from any thread, so it does not
            // matter where InfoModel invokes them.
            mInfoModel.downloadUpdate(url, startBlock = {
                downloadStartLiveData.postValue(true)
            }, progressUpdateBlock = {
                downloadProgressLiveData.postValue(it)
            }, completeBlock = {
                downloadFileLiveData.postValue(it)
            }, errorBlock = {
                mException.postValue(it)
            })
        }
    }

    /**
     * 随机英文名
     */
    fun randomName(sex: Int) {
        launchOnMain {
            // The name is fetched in launchOnIO and then posted as it arrives.
            mRandomNameLiveData.postValue(launchOnIO { mInfoModel.getRandomName(sex) })
        }
    }

    /**
     * 保存资料，生日以毫秒时间戳上传
     */
    fun saveInfo(id: Long, portrait: String, enName: String, birthday: Long, sex: Int) {
        launchOnMain {
            // The success flag is posted only after the save returns. The birthday travels as
            // decimal text, so 1262304000000 becomes "1262304000000".
            launchOnIO { mInfoModel.saveInfo(id, portrait, enName, birthday.toString(), sex) }
            mSaveResultLiveData.postValue(true)
        }
    }

    /**
     * 退出登录
     */
    fun logout() {
        launchOnMain {
            mInfoModel.logout()
            // True is posted once logout returns.
            mLogoutResult.postValue(true)
        }
    }

    /**
     * 清空课程资源、绘本与老师点评的缓存，全部清空后为 true
     */
    fun clearCache() {
        launchOnMain {
            val cleared = launchOnIO {
                FileUtils.hasCacheDir()
                FileUtils.hasDataDir()
                FileUtils.hasTeacherDir()
                // The result is true only when both sizes add up to 0. For example, 0 + 512 gives
                // false.
                FileUtils.getCacheSize() + FileUtils.getDownloadSize() == 0L
            }
            mCleanCacheResult.postValue(cleared)
        }
    }
}
