/*
 * Both home-page requests go through the second API service. Each one is a suspend call that
 * returns the response's data as the matching bean.
 */
package com.melledor.hippo.ui.course.model

import app.module.base.ACZBaseModel
import app.net.ACZRetrofitClient
import app.net.awaitData
import com.melledor.common.entity.CoursePageBean
import com.melledor.common.entity.StuCourseStatusBean

/**
 * 课程首页数据层
 */
class CourseModel : ACZBaseModel() {

    /**
     * 课程首页：标语、banner 与在售课程
     */
    suspend fun getCoursePage(): CoursePageBean {
        return ACZRetrofitClient.getIApiService2().getIndexPage().awaitData()
    }

    /**
     * 学生的学习状态
     */
    suspend fun getCourseStatus(): StuCourseStatusBean {
        return ACZRetrofitClient.getIApiService2().getStudentCourseStatus().awaitData()
    }
}
