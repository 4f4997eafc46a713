/*
 * Fetches data for the my-course page through suspend calls on
 * ACZRetrofitClient.getIApiService2(), one request per method, with no shared state or required
 * call order. Methods that finish with awaitData return only the payload, which may be null; those
 * that finish with awaitResult return the whole BaseResult wrapper.
 */
package app.mycourse.model

import com.melledor.common.entity.BannerBean
import com.melledor.common.entity.MissionListBean
import com.melledor.common.entity.NoticeBean
import app.net.ACZRetrofitClient
import com.melledor.common.network.BaseResult
import app.net.awaitData
import app.net.awaitResult

class MyCourseModel {

    /**
     * 获取banner
     * 获取我的课程页，轮播 banner的数据
     */
    suspend fun getBannerList(type: Int, row: Int): List<BannerBean>? {
        val result = ACZRetrofitClient.getIApiService2().listBanners(type, row)
        return result.awaitData()
    }

    suspend fun getUpcomingList(): BaseResult<List<MissionListBean>> {
        val result = ACZRetrofitClient.getIApiService2().listUpcomingMissions()
        return result.awaitResult()
    }

    /**
     * num and row are passed unchanged to listMissions, so the model does no paging or bounds
     * checking of its own.
     */
    suspend fun getMissionList(num: Int, row: Int): BaseResult<List<MissionListBean>> {
        val result = ACZRetrofitClient.getIApiService2().listMissions(num, row)
        return result.awaitResult()
    }

    /**
     * Both ids go straight to getMission, and the single card comes back as a nullable payload.
     */
    suspend fun getMissionCard(classCampId: Int, courseDetailId: Int): MissionListBean? {
        val result = ACZRetrofitClient.getIApiService2().getMission(classCampId, courseDetailId)
        return result.awaitData()
    }


    /**
     * 查询通知
     */
    suspend fun getNotice(): BaseResult<List<NoticeBean>> {
        val result = ACZRetrofitClient.getIApiService2().listNotices()
        return result.awaitResult()
    }

}
