/*
 * Declares the student client's HTTP endpoints for Retrofit to implement; the interface holds no
 * logic of its own. Most methods are suspend functions returning BaseResult<T>, so they must be
 * called from a coroutine, and Retrofit throws rather than returning when the status is not 2xx.
 * Request bodies arrive as prebuilt RequestBody objects, so the caller chooses the encoding and
 * field names. Paged lists take num and row as query parameters, and the @QueryMap methods add
 * whatever extra keys the caller's map holds. On fetchUrl, @Url replaces the base URL with the
 * full address the caller passes.
 */
package app.net

import com.melledor.common.entity.AIReportData
import com.melledor.common.entity.AddCoinResultBean
import com.melledor.common.entity.BannerBean
import com.melledor.common.entity.BoughtCourseBean
import com.melledor.common.entity.CheckEnterBean
import com.melledor.common.entity.ClassScheduleListBean
import com.melledor.common.entity.CoinCntBean
import com.melledor.common.entity.CommentRecordBean
import com.melledor.common.entity.CommentUnreadMsgBean
import com.melledor.common.entity.CompleteLessonLinkBean
import com.melledor.common.entity.ConfigBean
import com.melledor.common.entity.CouponData
import com.melledor.common.entity.CoursePageBean
import com.melledor.common.entity.LessonDetailBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.LiveDetailBean
import com.melledor.common.entity.LivePresentBean
import com.melledor.common.entity.LiveQuestionBean
import com.melledor.common.entity.LiveReportBean
import com.melledor.common.entity.LiveScoreBean
import com.melledor.common.entity.LiveStartBean
import com.melledor.common.entity.LiveVoteBean
import com.melledor.common.entity.LoginBean
import com.melledor.common.entity.MissionListBean
import com.melledor.common.entity.NoticeBean
import com.melledor.common.entity.OSSSignBean
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.RandomNameData
import com.melledor.common.entity.RefreshTokenResultBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.entity.ReportShareInfo
import com.melledor.common.entity.ReportWallBean
import com.melledor.common.entity.ReportWorksBean
import com.melledor.common.entity.StartStudyBean
import com.melledor.common.entity.StuCourseStatusBean
import com.melledor.common.entity.UnitTestReportBean
import com.melledor.common.entity.UnreadCommentsBean
import com.melledor.common.entity.UpdateInfo
import com.melledor.common.entity.UserInfo
import com.melledor.common.network.BaseResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface StudentApi {

    /**
     * requestOssSign returns a plain Call rather than suspending, so nothing is sent until the
     * caller runs execute() or enqueue(). The Call is single-use and needs clone() to be sent
     * again. Its response is parsed straight into OSSSignBean rather than a BaseResult wrapper, so
     * the converter must read the body as that type.
     */
    @POST("hp-common/oss-sign")
    fun requestOssSign(@Body body: RequestBody): Call<OSSSignBean>

    /**
     * 获取课件
     */
    @GET("hp-client/stu-course/task")
    suspend fun getClassSchedule(@Query("courseId") courseId: Int, @Query("level") level: Int):
            BaseResult<ClassScheduleListBean>

    /**
     * 获取课列表
     */
    @GET("hp-client/course-section/list/{courseDetailId}")
    suspend fun listCourseSections(@Path("courseDetailId") courseDetailId: Int):
            BaseResult<CompleteLessonLinkBean>

    /**
     * 禁言推送消息
     */
    @GET("hp-client/notice/list")
    suspend fun listNotices():
            BaseResult<List<NoticeBean>>

    /**
     * 阿里云日志上报资源列表
     */
    @GET("hp-client/client-config")
    suspend fun getClientConfig(): BaseResult<ConfigBean>

    /**
     * 登录-验证码
     */
    @POST("hp-common/oauth/stu/sms")
    suspend fun loginBySms(@Body body: RequestBody): BaseResult<LoginBean>

    /**
     * 发送短信验证码
     */
    @POST("/hp-common/sms-code")
    suspend fun sendSmsCode(@Body body: RequestBody): BaseResult<Any>

    /**
     * 刷新token
     */
    @POST("hp-common/oauth/refreshToken")
    suspend fun refreshToken(@Body body: RequestBody): BaseResult<RefreshTokenResultBean>

    /**
     * 退出登录
     */
    @POST("hp-common/oauth/stu/logout")
    suspend fun logout(@Body body: RequestBody): BaseResult<Any>

    /**
     * 保存练习页面错题
     */
    @POST("hp-client/client-error/save")
    suspend fun saveClientError(@Body body: RequestBody): BaseResult<Any>

    /**
     * CRM 日志上报
     */
    @POST("hp-client/crm-log/save")
    suspend fun postCrmLog(@Body body: RequestBody): BaseResult<Any>

    /**
     * 获取用户信息
     */
    @GET("hp-common/user-stu/{id}")
    suspend fun getUserInfo(@Path("id") id: Long): BaseResult<UserInfo>

    /**
     * 修改用户信息
     */
    @PUT("hp-common/user-stu/{id}")
    suspend fun updateUserInfo(@Path("id") id: Long, @Body body: RequestBody): BaseResult<Any>

    /**
     * 获取首页内容
     */
    @GET("hp-client/index/getIndexPage/v2")
    suspend fun getIndexPage(): BaseResult<CoursePageBean>

    /**
     * 获取已购课程
     */
    @GET("/hp-client/stu-course/list")
    suspend fun listBoughtCourses(): BaseResult<BoughtCourseBean>


    /*04_课前资源*/
    /**
     * 获取考勤任务（课前资源任务）
     */
    @GET("hp-client/study-card/get/{classCampId}/{courseDetailId}")
    suspend fun getMission(
        @Path("classCampId") classCampId: Int,
        @Path("courseDetailId") courseDetailId: Int
    ): BaseResult<MissionListBean>

    /**
     * 获取考勤任务列表
     */
    @GET("hp-client/study-card/list")
    suspend fun listMissions(
        @Query("num") num: Int,
        @Query("row") row: Int
    ): BaseResult<List<MissionListBean>>

    /**
     * 获取即将开始的考勤卡
     */
    @GET("hp-client/study-card/upcoming")
    suspend fun listUpcomingMissions(): BaseResult<List<MissionListBean>>

    /**
     * 检查是否可进入直播间
     */
    @POST("hp-client/stu-live-lesson/checkEnter")
    suspend fun checkLiveEnter(@Body body: RequestBody): BaseResult<CheckEnterBean>

    /**
     * 开始学习-直播
     */
    @POST("hp-client/stu-live-lesson/startStudy")
    suspend fun startLiveStudy(@Body body: RequestBody): BaseResult<LiveStartBean>

    /**
     * 结束学习-直播
     */
    @POST("hp-client/stu-live-lesson/endStudy")
    suspend fun endLiveStudy(@Body body: RequestBody): BaseResult<Any>

    /**
     * 获取直播间信息
     */
    @GET("hp-client/stu-live-lesson/liveInfo/{id}/{classCampId}")
    suspend fun getLiveDetail(
        @Path("id") id: Int,
        @Path("classCampId") classCampId: Int
    ): BaseResult<LiveDetailBean>

    /**
     * 获取直播间战报
     */
    @GET("hp-client/stu-live-lesson/liveReport/{id}/{classCampId}")
    suspend fun getLiveReport(
        @Path("id") id: Int,
        @Path("classCampId") classCampId: Int
    ): BaseResult<LiveReportBean>

    /**
     * 按完整地址获取直播提问
     */
    @GET
    fun fetchUrl(@Url url: String): Call<LiveQuestionBean>

    /*05_个人中心*/
    /**
     * 我的作品
     */
    @GET("hp-client/repeat-report/myReports")
    suspend fun listMyReports(
        @Query("num") num: Int,
        @Query("row") row: Int
    ): BaseResult<List<ReportWorksBean>>

    /**
     * 点赞
     */
    @POST("hp-client/stu-visitable-report/like/{id}")
    suspend fun likeReport(@Path("id") id: Int): BaseResult<Any>

    /**
     * 取消点赞
     */
    @DELETE("hp-client/stu-visitable-report/like/{id}")
    suspend fun unlikeReport(@Path("id") id: Int): BaseResult<Any>

    /**
     * 作品展示墙列表
     */
    @GET("hp-client/stu-visitable-report/list/{courseDetailId}")
    suspend fun listVisitableReports(
        @Path("courseDetailId") courseDetailId: Int,
        @Query("num") num: Int,
        @Query("row") row: Int
    ): BaseResult<List<ReportWallBean>>

    /**
     * 获取有评论的作品记录
     */
    @GET("hp-client/stu-visitable-report/listHasComment")
    suspend fun listCommentRecords(
        @Query("num") num: Int,
        @Query("row") row: Int
    ): BaseResult<List<CommentRecordBean>>

    /**
     * 获取未读评论数量
     */
    @GET("hp-client/stu-visitable-report/listUnRead")
    suspend fun listUnreadComments(): BaseResult<List<UnreadCommentsBean>>

    /**
     * 变更评论未读状态
     */
    @PUT("hp-client/stu-visitable-report/updateCommentReadStatus")
    suspend fun updateCommentReadStatus(@Body body: RequestBody): BaseResult<Any>

    /**
     * 获取作品展示详情
     */
    @GET("hp-client/stu-visitable-report/detail/{id}")
    suspend fun getVisitableReportDetail(@Path("id") id: Int): BaseResult<ReportDetailBean>

    /**
     * 查询直播间的提问评分
     */
    @GET("hp-client/live-question-rank/score/{questionId}")
    suspend fun getLiveScore(
        @Path("questionId") questionId: Int,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): BaseResult<LiveScoreBean>

    /**
     * 评分交卷
     */
    @POST("hp-client/live-question-rank/score/{questionId}")
    suspend fun submitLiveScore(@Path("questionId") questionId: Int, @Body body: RequestBody): BaseResult<Any>

    /**
     * 查询直播间的提问投票
     */
    @GET("hp-client/live-question-rank/voting/{questionId}")
    suspend fun getQuestionVoting(
        @Path("questionId") questionId: Int,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): BaseResult<LiveVoteBean>

    /**
     * 评分交卷（投票）
     */
    @POST("hp-client/live-question-rank/voting/{questionId}")
    suspend fun submitQuestionVote(
        @Path("questionId") questionId: Int,
        @Body body: RequestBody
    ): BaseResult<Any>

    /**
     * 获取单个图书数据
     */
    @GET("hp-client/pic-book/{id}")
    suspend fun getZalvaDor(
        @Path("id") id: Int
    ): BaseResult<ZalvaDorResourceBean>

    /**
     * 获取首张优惠券
     */
    @GET("hp-client/coupon-info/listFirstCoupon")
    suspend fun getFirstCoupon(): BaseResult<CouponData>

    /**
     * 推送消息未读数量
     */
    @GET("hp-client/notice/unReadMsgCnt")
    suspend fun getUnreadMessageCount(): BaseResult<CommentUnreadMsgBean>

    /**
     * 获取单元测评结果
     */
    @GET("hp-client/stu-course-detail-report/test/{courseDetailId}")
    suspend fun getUnitTestReport(@Path("courseDetailId") courseId: Int): BaseResult<UnitTestReportBean>

    /**
     * 开始学习
     */
    @POST("hp-client/course-section/startStudy")
    suspend fun startCourseStudy(@Body body: RequestBody): BaseResult<StartStudyBean>

    /**
     * 保存录音详情
     */
    @POST("hp-client/stu-report-comment-detail/saveAudioPlayDetail")
    suspend fun saveAudioPlayDetail(@Body body: RequestBody): BaseResult<Any>

    /**
     * 更新播放状态
     */
    @PUT("hp-client/stu-report-comment-detail/updatePlayStatus/{id}")
    suspend fun updatePlayStatus(
        @Path("id") id: Int,
        @Body body: RequestBody
    ): BaseResult<Any>

    /**
     * 获取AI战报
     */
    @GET("hp-client/stu-course-detail-report/repeat/{courseDetailId}")
    suspend fun getRepeatReport(@Path("courseDetailId") courseId: Int): BaseResult<AIReportData>

    /**
     * 获取AI战报详情
     */
    @GET("hp-client/repeat-report/detail/{id}")
    suspend fun getRepeatReportDetail(@Path("id") id: Int): BaseResult<ReportDetailBean>

    /**
     * 保存答题卡
     */
    @POST("hp-client/opt-detail/save")
    suspend fun saveOptionDetail(@Body body: RequestBody): BaseResult<Any>

    /**
     * 根据测试Id获取测试结果
     */
    @GET("hp-client/stu-live-lesson/liveReport/test/{roomId}")
    suspend fun getTestLiveReport(@Path("roomId") roomId: Int): BaseResult<LiveReportBean>

    /**
     * 根据测试Id获取测试结果
     */
    @GET("hp-client/stu-course-detail-report/test/answer/{reportId}")
    suspend fun getTestAnswer(@Path("reportId") reportId: Int): BaseResult<String>

    /**
     * 保存话术
     */
    @POST("hp-client/stu-live-lesson/saveQuestionReport")
    suspend fun saveQuestionReport(@Body body: RequestBody): BaseResult<Any>

    /**
     * 保存视频观看时长
     */
    @POST("hp-client/course-section/saveLearnVideoRecord")
    suspend fun saveLearnVideoRecord(@Body body: RequestBody): BaseResult<Any>

    /**
     * 获取随机名称
     */
    @GET("/hp-common/name-template/getRandom")
    suspend fun getRandomName(@Query("sex") sex: Int): BaseResult<RandomNameData>

    /**
     * 学习结束保存/提交AI战报
     */
    @POST("hp-client/course-section/saveReport")
    suspend fun saveReport(@Body body: RequestBody): BaseResult<Any>

    /*03_课程内容*/
    /**
     * 获取学鼠币数量
     */
    @GET("hp-client/user/coinCnt")
    suspend fun getCoinCount(): BaseResult<CoinCntBean>

    /**
     * 根据课程ID获取作品分享信息
     */
    @GET("hp-client/repeat-report/shareInfo/{id}")
    suspend fun getReportShareInfo(@Path("id") courseId: Int): BaseResult<ReportShareInfo>

    /**
     * 保存极简作品分享
     */
    @POST("hp-client/stu-course-detail-report/shareReport")
    suspend fun shareReport(@Body body: RequestBody): BaseResult<Any>

    /**
     * 发布作品
     */
    @POST("hp-client/stu-course-detail-report/publish/{reportId}")
    suspend fun publishReport(@Path("reportId") id: Int): BaseResult<Any>

    /**
     * 读取学习状态
     */
    @GET("hp-client/index/getStuCourseStatus")
    suspend fun getStudentCourseStatus(): BaseResult<StuCourseStatusBean>

    /**
     * 学鼠币加币
     */
    @PUT("hp-client/user/incrCoinCnt")
    suspend fun increaseCoinCount(@Body body: RequestBody): BaseResult<AddCoinResultBean>

    /**
     * 获取课程内容详情
     */
    @GET("hp-client/stu-course-detail/{courseDetailId}")
    suspend fun getLessonDetail(@Path("courseDetailId") courseId: Int): BaseResult<LessonDetailBean>

    /**
     * 获取课程内容资源
     */
    @GET("hp-client/course-detail/resource/{courseDetailId}")
    suspend fun getCourseResource(@Path("courseDetailId") courseId: Int): BaseResult<LessonResourceDetailBean>

    /**
     * 获取版本信息
     */
    @GET("hp-client/profile/{appId}/{buildId}")
    suspend fun getUpdateInfo(@Path("appId") appId: Int, @Path("buildId") buildId: Int):
            BaseResult<UpdateInfo>

    /**
     * 根据roomId查询坐席排麦信息
     */
    @GET("hp-client/live-question-rank/present/{roomId}")
    suspend fun getLivePresent(
        @Path("roomId") roomId: Int,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): BaseResult<LivePresentBean>

    /**
     * 获取banner信息
     */
    @GET("/hp-common/banner-info/listByType")
    suspend fun listBanners(@Query("type") type: Int, @Query("row") row: Int):
            BaseResult<List<BannerBean>>

    /**
     * 保存收货地址 (not suspending: the MVP presenter runs the Call on an Rx scheduler)
     */
    @PUT("hp-client/user-address")
    fun saveUserAddress(@Body body: RequestBody): Call<BaseResult<Any>>
}
