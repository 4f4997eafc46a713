/*
 * Exposes the course page and the student course status as two LiveData fields. Each getter
 * launches work through launchOnMain, fetches from CourseModel and posts the result, so observers
 * receive the value later rather than as a return value.
 */
package com.melledor.hippo.ui.course.viewmodel

import androidx.lifecycle.MutableLiveData
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.CoursePageBean
import com.melledor.common.entity.StuCourseStatusBean
import com.melledor.hippo.ui.course.model.CourseModel

/**
 * 课程相关的数据ViewModel
 */
class CourseViewModel : ACZBaseViewModel() {

    private val mCourseModel = CourseModel()

    //课程数据
    val mCourseMutableLiveData = MutableLiveData<CoursePageBean>()

    val mCourseStatusMutableLiveData = MutableLiveData<StuCourseStatusBean>()

    /**
     * 获取课表数据
     */
    fun getCoursePage() {
        launchOnMain {
            //获取课表数据
            val pageBean = mCourseModel.getCoursePage()
            // postValue hands the value to the main thread; if several posts arrive before
            // delivery, observers see only the latest.
            mCourseMutableLiveData.postValue(pageBean)
        }
    }

    /**
     * 获取课程状态
     */
    fun getCourseStatus(){
        launchOnMain {
            val statusBean = mCourseModel.getCourseStatus()
            mCourseStatusMutableLiveData.postValue(statusBean)
        }
    }
}
