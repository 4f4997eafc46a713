/*
 * Backs the unit test report screen. It loads the report for a course detail id, saves a capture
 * of the scroll view as a JPEG in the cache directory, records a share and awards coins. Each
 * action runs in a coroutine started with the base class's launchOnMain, and results reach the
 * screen through the LiveData fields below. shareFeedback publishes nothing.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import android.graphics.Bitmap
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import app.constant.PathConst
import app.mine.model.InfoModel
import app.mycourse.model.DalvaLorLinkModel
import app.utils2.ImageUtils
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.AddCoinResultBean
import com.melledor.common.entity.UnitTestReportBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

class TestReportViewModel : ACZBaseViewModel() {


    val mUnitTestReportLiveData = MutableLiveData<UnitTestReportBean>()
    val mScreenShotLiveData = MutableLiveData<File>()
    val mAddCoinLiveData = MutableLiveData<AddCoinResultBean>()
    private val mDalvaLorLinkModel = DalvaLorLinkModel()
    private val mInfoModel = InfoModel()

    fun getReportData(courseDetailId: Int) {
        launchOnMain {
            var bean = mDalvaLorLinkModel.getUnitTestReportData(courseDetailId)
            // postValue queues delivery to observers, so this works whatever thread the coroutine
            // resumed on.
            mUnitTestReportLiveData.postValue(bean)
        }
    }

    /**
     * 截屏方法
     */
    fun screenShot(view: NestedScrollView) {
        launchOnMain {
            // The capture, directory creation and file write all run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val bitmap = ImageUtils.captureScrollView(view)
                val screenShotFilePath = PathConst.getCacheDir()
                val file = File(screenShotFilePath)
                if (!file.exists()) {
                    file.mkdirs()
                }
                // The file name is fixed, so each capture overwrites the previous report image.
                val fileSave = File(screenShotFilePath, "TestReport.jpg")
                val fos = FileOutputStream(fileSave)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
                // postValue is required here because setValue throws when called off the main
                // thread, as it would be inside this IO block.
                mScreenShotLiveData.postValue(fileSave)
            }
        }
    }

     fun shareFeedback(classId:Int,courseId:Int){
         launchOnMain {
             // The call's result is discarded, so observers get no success or failure signal.
             mInfoModel.shareFeedBack(classId,courseId)
         }
     }

    fun addCoin(coinNum: Int, courseDetailId: Int,courseSectionId:Int) {
        launchOnMain {
            val addCoinResultBean = mInfoModel.addCoin(coinNum, courseDetailId,courseSectionId)
            mAddCoinLiveData.postValue(addCoinResultBean)
        }
    }

}
