/*
 * Wraps the report endpoints of one API service as suspend calls: listing, details, share info,
 * likes, comment read status, comment list and audio playback reporting. Each method fetches the
 * service from ACZRetrofitClient on every call and ends with awaitResult or awaitData. The comment
 * and playback methods switch to Dispatchers.IO, while the rest run on the caller's dispatcher. No
 * state is shared, so the calls need no particular order.
 */
package zalvador.model

import app.download.toJsonRequestBody
import app.download.toRequestBody
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.net.awaitResult
import app.utils2.toJson
import app.module.base.ACZBaseModel
import com.melledor.common.entity.SaveAudioPlayDetailBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RepeatWorksModel : ACZBaseModel() {

    /**
     * 获取学生的作品列表
     */
    suspend fun getMyReportData(
        num: Int,
        row: Int
    ) = ACZRetrofitClient.getIApiService2()
        .listMyReports(num, row)
        .awaitResult()

    /**
     * 获取作品最新的一份
     */
    suspend fun getMyReportDetail(id: Int) =
        ACZRetrofitClient.getIApiService2()
            .getRepeatReportDetail(id).awaitData()

    /**
     * 获取可见作品列表
     */
    suspend fun getReportWallList(courseDetailId: Int, num: Int, row: Int) =
        ACZRetrofitClient.getIApiService2()
            .listVisitableReports(courseDetailId, num, row).awaitResult()


    /**
     * 获取指定作品的数据
     */
    suspend fun getReportWallDetail(id: Int) =
        ACZRetrofitClient.getIApiService2()
            .getVisitableReportDetail(id).awaitResult()

    /**
     * 获取指定作品的分享信息
     */
    suspend fun getReportShareInfo(id: Int) =
        ACZRetrofitClient.getIApiService2()
            .getReportShareInfo(id).awaitData()

    /**
     * 点赞
     */
    suspend fun likeReport(id: Int) =
        ACZRetrofitClient.getIApiService2()
            .likeReport(id)
            .awaitData()

    /**
     * 取消点赞
     */
    suspend fun cancelLikeReport(id: Int) =
        ACZRetrofitClient.getIApiService2()
            .unlikeReport(id)
            .awaitData()

    /**
     * 阅读点评类的信息
     */
    suspend fun updateCommentStatus(id: Int) {
        // Unlike the other methods, this one has a block body, so the value from awaitData is
        // discarded and callers get Unit.
        withContext(Dispatchers.IO) {
            // The request body is built from a one-entry map whose key is "id".
            ACZRetrofitClient.getIApiService2()
                .updateCommentReadStatus(mapOf(Pair("id", id)).toJsonRequestBody())
                .awaitData()
        }
    }

    /**
     * 获取点评列表
     */
    suspend fun getCommentList(num: Int, row: Int) =
        withContext(Dispatchers.IO) {
            // The paging arguments num and row pass through unchanged, as in getMyReportData.
            ACZRetrofitClient.getIApiService2()
                .listCommentRecords(num, row)
                .awaitResult()
        }

    /**
     * 上报音频播放状态
     */
    suspend fun updatePlayStatus(id: Int, url: String) =
        withContext(Dispatchers.IO) {
            // The id travels as its own argument, and only the url goes into the body map.
            ACZRetrofitClient.getIApiService2()
                .updatePlayStatus(id, mapOf(Pair("url", url)).toJsonRequestBody())
                .awaitData()
        }

    /**
     * 保存音频播放记录
     */
    suspend fun saveAudioPlayDetail(playDetail: SaveAudioPlayDetailBean) =
        withContext(Dispatchers.IO) {
            // The whole bean is serialized with toJson before toRequestBody, instead of going
            // through the map helper used above.
            val body = playDetail.toJson().toRequestBody()
            ACZRetrofitClient.getIApiService2()
                .saveAudioPlayDetail(body)
                .awaitData()
        }

}
