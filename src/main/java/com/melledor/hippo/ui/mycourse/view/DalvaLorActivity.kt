/*
 * Shows one lesson's header, its list of learning sections and a download bar for the lesson's
 * resources, and opens the screen that matches a tapped section's type. Loading runs as a chain.
 * onResume asks the view model for the lesson detail, and the detail observer then asks for the
 * section resources. The first resource result asks whether a download prompt is needed, and that
 * answer builds the section list once. Download start, progress, completion and error arrive
 * through view-model LiveData and drive the download bar. A weak-referenced handler delays the
 * bar's fade-out and the sections' shake animation, and DalvaLorManager is set up on each resource
 * result and reset in onDestroy.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.liulishuo.okdownload.DownloadContext
import com.melledor.common.base.ACZBaseVMActivity
import app.config.ServerConfig
import app.config.UserSession
import com.melledor.common.dialog.CheckLessonDialogFragment
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LessonDetailBean
import com.melledor.common.entity.LessonResourceDetailBean
import app.net.ApiException
import com.melledor.common.network.BaseResult
import app.download.AppUtils
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.CircleProgress
import com.melledor.common.widget.StarBar
import com.melledor.common.widget.TextViewUnderLine
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.ui.mycourse.adapter.AICourseLinksAdapter
import com.melledor.hippo.ui.mycourse.viewmodel.DalvaLorViewModel
import com.melledor.hippo.ui.zalvador.view.WorksWallActivity
import app.utils2.DateUtils
import app.utils2.ImageLoader
import app.utils2.NetworkType as NetState
import app.utils2.NetworkUtils
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.util.ArrayList
import kotlin.properties.Delegates
import okhttp3.internal.http2.StreamResetException

class DalvaLorActivity : ACZBaseVMActivity<DalvaLorViewModel>() {

    private lateinit var mTvRight: TextView

    /**
     * The whole server result is kept so that both its data and its currentTimestamp are
     * available. It stays null until the first lesson-detail result arrives, and the download
     * handlers return early while its data is null.
     */
    private var mLessonDetail: BaseResult<LessonDetailBean?>? = null
    /**
     * The latest section resources. The first result is stored unconditionally; later results
     * replace it only when they differ by equality.
     */
    private var mLessonResourceDetail: LessonResourceDetailBean? = null
    /**
     * The view model's answer to whether the download bar should be shown. The adapter receives it
     * only when it is built, so later answers change the bar but not the adapter.
     */
    private var mIsNeedTipDownload = false

    /**
     * The highest progress shown during the current download. Completion resets it to 0 so the
     * next download starts from zero.
     */
    private var mLastTimeDownloadProgress = 0
    private var mAICourseLinksAdapter: AICourseLinksAdapter? = null
    private var mDownloadViewHideAnimation: ObjectAnimator? = null
    /**
     * True from the start callback until completion, or until the user declines on the mobile-data
     * dialog. onNetworkChanged reads it to decide whether to warn.
     */
    private var mIsDownloading = false
    /**
     * The handle of the running download, kept so it can be stopped from the mobile-data dialog,
     * the error handler and onDestroy.
     */
    private var mDownloadContext: DownloadContext? = null

    /**
     * An ApiException shows its own message as a toast. Any other exception is only printed.
     */
    override fun onError(e: Exception) {
        super.onError(e)
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        } else {
            e.printStackTrace()
        }
    }

    /**
     * Switching to mobile data during a download stops the download inside showNotWifiWarnDialog
     * and asks the user whether to continue.
     */
    override fun onNetworkChanged(type: NetState) {
        super.onNetworkChanged(type)
        if (mIsDownloading && type == NetState.MOBILE) {
            showNotWifiWarnDialog()
        }
    }

    private fun initHeadView() {
        // The header needs the detail's data, so nothing changes until the first lesson-detail
        // result has arrived.
        if (mLessonDetail?.data == null) return
        val dataBean = mLessonDetail!!.data!!
        ImageLoader.loadUrlWithRadius(
            mContext,
            findViewById(R.id.ivCourseCover),
            10f,
            dataBean.courseDetail.coverImage
        )
        // The class date is shown relative to the server's currentTimestamp. When that timestamp
        // is missing, 0 is passed instead.
        findViewById<TextView>(R.id.tvTime).text = DateUtils.getRelativeDateText(
            mLessonDetail?.currentTimestamp ?: 0,
            dataBean.classDate
        )
        findViewById<TextViewUnderLine>(R.id.tvCourseEnName).text = dataBean.courseDetail.enName
        findViewById<StarBar>(R.id.sbStar).setStarMark(dataBean.starCnt)
        // Only a hasClocked value of exactly 0 hides the clock icon. Any other value shows it.
        if (0 == dataBean.hasClocked) {
            findViewById<ImageView>(R.id.ivClock).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.ivClock).visibility = View.VISIBLE
        }
    }

    /**
     * Runs once, from the mIsNeedTipDownload observer, after the first resource result is stored.
     * The adapter is built with that result's completion flag, id and sections, plus the current
     * download-prompt flag.
     */
    private fun initRecyclerView() {
        mAICourseLinksAdapter = AICourseLinksAdapter(
            mLessonResourceDetail?.hasAllSectionComplete ?: false,
            mLessonResourceDetail?.id ?: 0,
            mIsNeedTipDownload,
            mLessonResourceDetail?.sections ?: mutableListOf()
        )
        findViewById<RecyclerView>(R.id.rvLearningLinks).run {
            layoutManager = LinearLayoutManager(mContext)
            mAICourseLinksAdapter?.bindToRecyclerView(findViewById<RecyclerView>(R.id.rvLearningLinks))
            addItemDecoration(object : Y_DividerItemDecoration(mContext) {
                override fun getDivider(itemPosition: Int): Y_Divider {
                    //第一项额外多加一条透明分割线
                    return if (itemPosition == 0) {
                        Y_DividerBuilder()
                                .setTopSideLine(
                                    true, ContextCompat.getColor(
                                        mContext,
                                        android.R.color.transparent
                                    ), if (AppUtils.isTablet()) 22f else 20f, 0f, 0f
                                )
                                .setBottomSideLine(
                                    true, ContextCompat.getColor(
                                        mContext,
                                        android.R.color.transparent
                                    ), if (AppUtils.isTablet()) 22f else 20f, 0f, 0f
                                )
                                .create()
                    } else {
                        Y_DividerBuilder()
                                .setBottomSideLine(
                                    true, ContextCompat.getColor(
                                        mContext,
                                        android.R.color.transparent
                                    ), if (AppUtils.isTablet()) 22f else 20f, 0f, 0f
                                )
                                .create()
                    }
                }
            })
        }

        // Taps on a null or locked section are ignored. Only interactive template type 2 opens
        // anything; every other template type does nothing.
        mAICourseLinksAdapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val section =
                    mAICourseLinksAdapter?.getItem(position) as LessonResourceDetailBean.Section?
                if (section == null || !section.unlocked) return
                when (section.courseInteractiveTemplate.type) {
                    1 -> {
                    }
                    2 -> {
                        // The position is recorded and study is started before the section type is
                        // checked. This happens even when the section then only shows the resource
                        // error dialog.
                        DalvaLorManager.run {
                            setLinkPosition(position)
                            startStudy()
                        }
                        when (section.type) {
                            // Video sections need a first resource whose URL is non-blank and
                            // contains "http". The URL must also end in exactly "mp4" after its
                            // last dot. For example, ".../a.mp4" opens the landscape cover, while
                            // ".../a.MP4" or ".../a.mp4?t=1" gives "MP4" or "mp4?t=1" and shows
                            // the error dialog.
                            201, 202 -> {
                                if (section.resources.isNotEmpty()
                                    && section.resources[0].videoUrl.isNotBlank()
                                    && section.resources[0].videoUrl
                                        .contains("http")
                                ) {
                                    if (section.resources[0].videoUrl.substringAfterLast(".") == "mp4") {
                                        // None of the intents in this listener carry extras. A
                                        // negative request code means no result is delivered back
                                        // to onActivityResult.
                                        startActivityForResult(
                                            Intent(
                                                this@DalvaLorActivity,
                                                LandscapeChapterCoverActivity::class.java
                                            ), -1
                                        )
                                    } else {
                                        showLessonResourceErrorDialog()
                                    }
                                } else {
                                    showLessonResourceErrorDialog()
                                }
                            }
                            // Section types 203 to 209 all open the same chapter cover screen,
                            // with no check on their resources.
                            203, 204, 205, 206, 207, 208, 209 -> {
                                startActivityForResult(
                                    Intent(
                                        this@DalvaLorActivity,
                                        ChapterCoverActivity::class.java
                                    ), -1
                                )
                            }
                            210 -> {
                                startActivityForResult(
                                    Intent(
                                        this@DalvaLorActivity,
                                        AIReportActivity::class.java
                                    ), -1
                                )
                            }
                            211 -> {
                                startActivityForResult(
                                    Intent(
                                        this@DalvaLorActivity,
                                        TestReportActivity::class.java
                                    ), -1
                                )
                            }
                            215 -> {
                                // This type checks only that the first resource's URL is
                                // non-blank, not its scheme or extension.
                                if (section.resources.isNotEmpty() && section.resources[0].videoUrl.isNotBlank()) {
                                    startActivityForResult(
                                        Intent(
                                            this@DalvaLorActivity,
                                            HippoCallActivity::class.java
                                        ), -1
                                    )
                                } else {
                                    showLessonResourceErrorDialog()
                                }
                            }
                            else -> {
                                // Section types not listed above get a toast instead of a screen.
                                ToastUtil.showIconToast("当前版本不支持此环节，需要更新客户端到最新版本")
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        })
        // When no download prompt is shown, the shake starts 500 ms after the list is built. When
        // a prompt is shown, it starts instead at the end of the download bar's fade-out.
        if (!mIsNeedTipDownload) {
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    mAICourseLinksAdapter?.startShakeAnimation()
                }
            }, 500)
        }
    }

    /**
     * A plain one-button dialog with no click handling, used for every section whose resource
     * check fails.
     */
    private fun showLessonResourceErrorDialog() {
        CommonDialogFragment.newInstance("", "课程资源出错了，请稍后重试", "", "我知道了").show(
            supportFragmentManager
        )

    }

    private fun showNotWifiWarnDialog() {
        // Any running download is stopped before the user answers. Declining leaves it stopped;
        // accepting starts a new download call.
        mDownloadContext?.stop()
        CommonDialogFragment.newInstance(
            resources.getString(R.string.not_wifi_title),
            resources.getString(R.string.not_wifi_content)
        )
                .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                    // Declining puts the bar back into its idle state so the download button can
                    // be tapped again.
                    override fun leftClick() {
                        mIsDownloading = false
                        findViewById<ImageView>(R.id.ivDownload).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.ivDownloading).visibility = View.INVISIBLE
                        findViewById<CircleProgress>(R.id.cpProgress).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tvDownloadState).text = "下载资源"
                    }

                    // Accepting restarts the download with the flag set to true, as the download
                    // button does.
                    override fun rightClick() {
                        if (mLessonDetail?.data == null) return
                        mViewModel.download(
                            mLessonDetail!!.data!!.resourceVersion,
                            mLessonResourceDetail!!, true
                        )
                    }
                }).show(supportFragmentManager)
    }

    /**
     * Stopping the download and clearing the handler keeps pending shake and fade-out messages
     * from touching this activity after it is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDownloadContext?.stop()
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null)
        DalvaLorManager.reset()
        mDownloadViewHideAnimation?.cancel()
        mAICourseLinksAdapter?.cancelShakeAnimation()
    }

    /**
     * The lesson detail is fetched again on every resume. Through the detail observer, that also
     * refreshes the section resources. The offline toast is shown only until the first resource
     * result has arrived.
     */
    override fun onResume() {
        super.onResume()
        if (mIsFirstGetLessonResourceData && NetworkUtils.isDisconnected()) {
            checkNetwork()
        }
        mViewModel.getLessonDetail(mCourseDetailId)
    }

    /**
     * No network on the first load: the user is told, and the lesson shows what the Room cache
     * holds.
     */
    private fun checkNetwork() {
        ToastUtil.showIconToast(getString(R.string.network_disconnected_tip))
    }

    /**
     * Cleared by the first resource result. That result decides which branch of the resource
     * observer runs.
     */
    private var mIsFirstGetLessonResourceData = true
    /**
     * Reading either delegated id before initView assigns it throws IllegalStateException. Both
     * default to -1 when the intent lacks the extra.
     */
    private var mClassSchId: Int by Delegates.notNull()
    private var mCourseDetailId: Int by Delegates.notNull()

    /**
     * Fades the download bar from opaque to transparent over 1000 ms. It is triggered by the
     * handler one second after a prompted download completes.
     */
    private fun downloadViewAnimation() {
        mDownloadViewHideAnimation =
            ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.llDownload), "alpha", 1f, 0f)
        mDownloadViewHideAnimation?.run {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    findViewById<LinearLayout>(R.id.llDownload).visibility = View.GONE
                    // The alpha is restored after hiding, so that a later VISIBLE does not show a
                    // fully transparent bar.
                    findViewById<LinearLayout>(R.id.llDownload).alpha = 1f
                    findViewById<ImageView>(R.id.ivDownload).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.ivDownloading).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.ivDownloadComplete).visibility = View.INVISIBLE
                    // After a prompted download, this is where the section shake starts, instead
                    // of the 500 ms post in initRecyclerView.
                    mAICourseLinksAdapter?.startShakeAnimation()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })

            duration = 1000
            start()
        }
    }

    /**
     * Delayed messages run on this handler. Any what value other than WHAT_DOWNLOAD_ANIMATION is
     * ignored.
     */
    class MyHandler(activity: DalvaLorActivity) : Handler() {
        /**
         * The weak reference lets a pending message run without keeping a destroyed activity
         * alive. Once the activity is collected, the message does nothing.
         */
        private val mReference = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                WHAT_DOWNLOAD_ANIMATION -> mReference.get()?.downloadViewAnimation()
                else -> {
                }
            }
        }

        companion object {
            const val WHAT_DOWNLOAD_ANIMATION = 0
        }
    }

    private val mHandler = MyHandler(this)

    /**
     * This reads mCourseDetailId, so it depends on initView having already run, or the notNull
     * delegate throws.
     */
    override fun initData() {
        UmengAnalytics.trackEventWithParams(
            this,
            "page_lesson",
            hashMapOf(
                "lesson_id" to mCourseDetailId.toString(),
                "stu_id" to UserSession.stuId.toString()
            )
        )
    }

    override fun initView() {
        intent.run {
            // The keys are case-sensitive; the works-wall intent below reuses "course_detail_Id".
            mCourseDetailId = intent.getIntExtra("course_detail_Id", -1)
            mClassSchId = intent.getIntExtra("class_sch_id", -1)
        }
        mTvRight = findViewById<TitleBar>(R.id.titleBar).findViewById<View>(R.id.tvRight) as TextView
        (mTvRight.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin = ScreenUtils.dp2px(20.0f)
        // The title bar's right view tracks an event and opens the works wall for this lesson.
        findViewById<TitleBar>(R.id.titleBar).setOnRightViewClick(object :
            TitleBar.OnRightViewClick {
            override fun rightClick() {
                UmengAnalytics.trackEventWithParams(
                    this@DalvaLorActivity,
                    "btn_works",
                    mapOf(
                        "source_id" to "btn_works"
                    )
                )
                Intent(
                    this@DalvaLorActivity,
                    WorksWallActivity::class.java
                ).putExtras(bundleOf("course_detail_Id" to mCourseDetailId))
                    .also {
                        startActivityForResult(it, -1)
                    }
            }
        })
        // The tap is ignored until both the lesson detail and its resources have loaded.
        findViewById<ImageView>(R.id.ivDownload).setDebouncedClickListener {
            if (mLessonDetail == null || mLessonResourceDetail == null) return@setDebouncedClickListener
            umengEvent("btn_download")
            // On mobile data the tap only shows the warning dialog, and the download starts from
            // there if the user accepts.
            if (NetworkUtils.getNetworkType() == NetState.MOBILE) {
                showNotWifiWarnDialog()
            } else {
                if (mLessonDetail?.data == null) return@setDebouncedClickListener
                mLessonDetail?.data?.let {
                    mViewModel.download(
                        it.resourceVersion,
                        mLessonResourceDetail!!, true
                    )
                }
            }
        }
    }

    override fun provideViewModel(): Class<DalvaLorViewModel> {
        return DalvaLorViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.run {
            // The start callback keeps the download handle for stopping, sets the downloading flag
            // and switches the bar to its in-progress icons and label.
            mDownloadStartLiveData.observe(this@DalvaLorActivity, Observer {
                mIsDownloading = true
                mDownloadContext = it
                findViewById<ImageView>(R.id.ivDownload).visibility = View.INVISIBLE
                findViewById<CircleProgress>(R.id.cpProgress).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivDownloading).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvDownloadState).text = "下载中..."
            })
            // Only increasing values are drawn. For example, reports of 10, 30, 25 and 40 show 10,
            // 30, 30 and 40.
            mDownloadProgressLiveData.observe(this@DalvaLorActivity, Observer {
                if (it > mLastTimeDownloadProgress) {
                    mLastTimeDownloadProgress = it
                    findViewById<CircleProgress>(R.id.cpProgress).setProgress(it)
                }
            })
            mDownloadCompleteLiveData.observe(this@DalvaLorActivity, Observer {
                mIsDownloading = false
                mLastTimeDownloadProgress = 0
                // The check dialog is used only when all three hold: the server config is
                // internal, the coin dialog is enabled and at least one URL failed. Any other
                // completion takes the normal path.
                if (!ServerConfig.isInternal()
                    || !UserSession.isCoinDialogEnabled || it.failureUrls.isEmpty()
                ) {
                    // On the normal path the bar is updated only when it was prompted. The
                    // fade-out message is queued one second ahead, and the button is disabled so a
                    // finished download cannot be started again.
                    if (mIsNeedTipDownload) {
                        umengEvent("download_success")
                        mHandler.sendEmptyMessageDelayed(MyHandler.WHAT_DOWNLOAD_ANIMATION, 1000)
                        mLastTimeDownloadProgress = 0

                        findViewById<TextView>(R.id.tvDownloadState).text = "下载成功"
                        findViewById<CircleProgress>(R.id.cpProgress).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.ivDownloading).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.ivDownloadComplete).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.ivDownload).isEnabled = false
                    }
                } else {
                    umengEvent("download_success")
                    // The dialog lists every resource URL next to the ones that succeeded and
                    // failed. The bar is then reset to idle so the user can try again.
                    CheckLessonDialogFragment.newInstance(
                        ArrayList(mLessonResourceDetail?.resourceUrls ?: ArrayList()),
                        ArrayList(it.successUrls),
                        ArrayList(it.failureUrls)
                    ).show(supportFragmentManager)
                    findViewById<NestedScrollView>(R.id.svLesson).scrollTo(0, 0)

                    findViewById<ImageView>(R.id.ivDownload).run {
                        isEnabled = true
                        this@DalvaLorActivity.findViewById<LinearLayout>(R.id.llDownload).visibility = View.VISIBLE
                        visibility = View.VISIBLE
                    }
                    findViewById<ImageView>(R.id.ivDownloading).visibility = View.INVISIBLE
                    findViewById<CircleProgress>(R.id.cpProgress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvDownloadState).text = "下载资源"
                    // A touch listener that returns true consumes every touch on the visible bar,
                    // so none reach the scroll content underneath.
                    findViewById<LinearLayout>(R.id.llDownload).setOnTouchListener { _, _ -> true }
                }
            })
            // Loading is dismissed for any error, but only stream resets and connection failures
            // stop the download and show the retry dialog.
            mDownloadErrorLiveData.observe(this@DalvaLorActivity, Observer {
                dismissLoading()
                if (it is StreamResetException || it is ConnectException) {
                    mDownloadContext?.stop()
                    val title = resources.getString(R.string.upload_failure_title)
                    val content = resources.getString(R.string.download_failure_content)
                    CommonDialogFragment.newInstance(title, content)
                            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                                override fun leftClick() {
                                    findViewById<ImageView>(R.id.ivDownload).visibility =
                                        View.VISIBLE
                                    findViewById<ImageView>(R.id.ivDownloading).visibility =
                                        View.INVISIBLE
                                    findViewById<CircleProgress>(R.id.cpProgress).visibility =
                                        View.INVISIBLE
                                    findViewById<TextView>(R.id.tvDownloadState).text = "下载资源"
                                }

                                // Unlike the download button and the mobile-data dialog, this
                                // retry passes false as the last argument.
                                override fun rightClick() {
                                    if (mLessonDetail?.data == null) return
                                    mViewModel.download(
                                        mLessonDetail!!.data!!.resourceVersion,
                                        mLessonResourceDetail!!,
                                        false
                                    )
                                }
                            }).show(supportFragmentManager)
                }
            })

            // Null results are ignored. Each non-null detail requests resources using the
            // courseDetailId from the response, not mCourseDetailId from the intent.
            mLessonDetailLiveData.observe(this@DalvaLorActivity, Observer {
                if (it != null) {
                    mLessonDetail = it
                    mLessonDetail?.data?.let { it1 ->
                        mViewModel.getLessonResource(it1.courseDetail.courseDetailId)
                    }
                    initHeadView()
                }
            })

            // This is reached only after the detail observer has stored a detail, so the detail's
            // data is non-null when the first branch reads it.
            mLessonResourceDetailLiveData.observe(this@DalvaLorActivity, Observer {

                dismissLoading()
                // The first result goes to isNeedTipDownload, whose answer builds the list. Later
                // results update an existing adapter in place.
                if (mIsFirstGetLessonResourceData) {
                    mLessonResourceDetail = it
                    mIsFirstGetLessonResourceData = false
                    mViewModel.isNeedTipDownload(mLessonDetail!!.data!!, it)
                } else {
                    // This compares by the bean's equality, so an identical refresh keeps the list
                    // as it is. The shake still restarts 500 ms later either way.
                    if (mLessonResourceDetail != it) {
                        mLessonResourceDetail = it
                        mAICourseLinksAdapter?.run {
                            setHasAllSectionComplete(
                                mLessonResourceDetail?.hasAllSectionComplete ?: false)
                            setNewData(it?.sections)
                        }
                    }

                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            mAICourseLinksAdapter?.startShakeAnimation()
                        }
                    }, 500)
                }
                // The manager is set up again on every non-null result with the course name, the
                // schedule id from the intent and the resource id. An empty name is used when the
                // detail lacks one.
                mLessonResourceDetail?.let {
                    DalvaLorManager.init(
                        mLessonDetail?.data?.courseDetail?.enName ?: "",
                        mClassSchId,
                        it.id,
                        it
                    )
                }
            })
            // Each answer shows or hides the bar. The list is built only on the first answer,
            // because the adapter is then non-null.
            mIsNeedTipDownloadLiveData.observe(this@DalvaLorActivity, Observer {
                mIsNeedTipDownload = it

                if (mIsNeedTipDownload) {
                    // The view scrolls to the top so the newly shown download bar is in view.
                    findViewById<NestedScrollView>(R.id.svLesson).scrollTo(0, 0)
                    findViewById<ImageView>(R.id.ivDownload).run {
                        isEnabled = true
                        this@DalvaLorActivity.findViewById<LinearLayout>(R.id.llDownload).visibility = View.VISIBLE
                        visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tvDownloadState).text = "下载资源"
                    findViewById<LinearLayout>(R.id.llDownload).setOnTouchListener { _, _ -> true }
                } else {
                    findViewById<LinearLayout>(R.id.llDownload).run {
                        visibility = View.GONE
                        // A hidden bar stops consuming touches.
                        setOnTouchListener { _, _ -> false }
                    }
                }

                if (mAICourseLinksAdapter == null) {
                    initRecyclerView()
                }
            })

        }
    }

    /**
     * Every event carries the student id and the lesson's courseDetailId. Before the detail loads,
     * the nullable id turns into the text "null".
     */
    private fun umengEvent(event: String) {
        UmengAnalytics.trackEventWithParams(
            this,
            event,
            hashMapOf(
                "stu_id" to UserSession.stuId.toString(),
                "lesson_id" to mLessonDetail?.data?.courseDetail?.courseDetailId.toString()
            )
        )
    }

    override fun bindLayout(): Int {
        return R.layout.activity_dalvalor
    }
}
