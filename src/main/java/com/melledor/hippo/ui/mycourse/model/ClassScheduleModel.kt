/*
 * Data layer for the course schedule. Both suspend calls go through the shared second API service.
 */
package com.melledor.hippo.ui.mycourse.model

import app.module.base.ACZBaseModel
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.net.awaitResult
import com.melledor.common.entity.BoughtCourseBean
import com.melledor.common.entity.ClassScheduleListBean
import com.melledor.common.network.BaseResult

/**
 * 课表数据层
 */
class ClassScheduleModel : ACZBaseModel() {

    /**
     * 已购买的课程
     */
    suspend fun getBoughtCourse(): BoughtCourseBean {
        // awaitData unwraps the reply to just the bean.
        return ACZRetrofitClient.getIApiService2().listBoughtCourses().awaitData()
    }

    /**
     * 某课程某级别的课表（按周），保留服务器时间
     */
    suspend fun getClassSchedule(courseId: Int, level: Int): BaseResult<ClassScheduleListBean> {
        // awaitResult hands back the whole BaseResult wrapper instead of only its data, unlike
        // getBoughtCourse.
        return ACZRetrofitClient.getIApiService2().getClassSchedule(courseId, level).awaitResult()
    }
}
