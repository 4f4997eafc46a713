/*
 * Shows a course's works wall as a paged list and lets the user like or unlike a work, play a
 * work's recorded audios, and play a comment's audio. initData reads the course id and asks
 * ZalvadorViewModel for page 1. The LiveData observers registered in startObserver receive each
 * result, update mData and the adapter, and start playback once audio files are local. Taps in the
 * list record the row index in mCurPosition or mLikePosition before a request goes out, because
 * the observers read those fields when the response arrives. The player's state listener then maps
 * playback state to the id the adapter highlights.
 */
package com.melledor.hippo.ui.zalvador.view

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.SimpleDialogFragment
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.entity.ReportWallBean
import com.melledor.common.network.BaseResult
import com.melledor.common.widget.TitleBar
import app.config.UserSession
import app.log.ErrorLogUtil
import app.net.ApiException
import app.download.FileUtils
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import app.utils2.MediaPlayerManager
import app.utils2.NetworkUtils
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.adapter.WorksWallAdapter
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_works_wall.*
import java.io.File

/**
 * Pages are requested as (course id, num, row), and num advances only when a page brings items, so
 * refresh, retry and load-more all go through getWorksWall with the current counter.
 */
class WorksWallActivity : ACZBaseVMActivity<ZalvadorViewModel>() {

    override fun bindLayout(): Int {
        return R.layout.activity_works_wall
    }

    override fun provideViewModel(): Class<ZalvadorViewModel> {
        return ZalvadorViewModel::class.java
    }

    /**
     * Last state reported by the player listener; a second tap on the same row resumes only when
     * this is PAUSE.
     */
    private var mMediaPlayerState: MediaPlayerManager.State? = null

    /**
     * Points at the adapter's own list after every page load; all row handlers index it by adapter
     * position, so it must be assigned by the list observer before they run.
     */
    private lateinit var mData: MutableList<ReportWallBean>
    /**
     * Row whose audio is current; mOldPosition keeps the previous value so a repeat tap on the
     * same row can pause or resume instead of restarting.
     */
    private var mCurPosition: Int = 0
    /**
     * Row of the pending like or unlike request; the success observers change the count on
     * whatever row this holds when the response arrives.
     */
    private var mLikePosition: Int = 0
    /**
     * Play button of the current row: it gets the spinner while downloading, then the pause or
     * play icon; mOldView holds the previous row's button so its icon can be reset.
     */
    private var mCurView: ImageView? = null
    private var mOldPosition: Int = 0
    private var mOldView: ImageView? = null
    /**
     * Detail of the current work, from the local lookup or the network; read when the download
     * finishes to locate its audio files.
     */
    private lateinit var mReportDetailBean: ReportDetailBean
    private lateinit var mRotateAnimation: RotateAnimation
    /**
     * Set by startPlay and cleared by either download observer; while true, play taps are ignored.
     */
    private var mIsDownloading = false
    /**
     * True while the current work's recorded audios play; the state listener uses it to update the
     * adapter's play state.
     */
    private var mIsPlayingComment = false
    /**
     * True while a comment audio plays; the state listener uses it to update the adapter's comment
     * play state.
     */
    private var mIsPlayingReport = false
    private var mCourseId: Int = 0
    /**
     * Next page to request, starting at 1, with a page size of 10; e.g. after a full first page
     * num becomes 2, and load-more asks for page 2.
     */
    private var num = 1
    private val row = 10

    private val mAdapter = WorksWallAdapter()
    private val mMediaPlayerManager = MediaPlayerManager()

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player for good; onPause and onStop only stop it, so audio never continues
        // off screen.
        mMediaPlayerManager.release()
    }

    override fun onPause() {
        super.onPause()
        mMediaPlayerManager.stop()
    }

    override fun onStop() {
        super.onStop()
        mMediaPlayerManager.stop()
    }

    override fun startObserver() {
        super.startObserver()

        //获取墙上列表
        mViewModel.worksWallData.observe(this, Observer {
            srlRefreshLayout.finishRefresh()
            srlRefreshLayout.finishLoadMore()
            showContentView()

            rcvWorksList.visibility = View.VISIBLE

            // Page 1 replaces the list and any later page appends to it.
            if (num == 1) {
                if (it.data.size == 0) {
                    // An empty first page shows the empty layout and turns off both pull gestures.
                    srlRefreshLayout.setEnableRefresh(false)
                    srlRefreshLayout.setEnableLoadMore(false)
                    mAdapter.setEmptyView(
                        R.layout.view_empty_work_wall,
                        rcvWorksList
                    )
                } else {
                    srlRefreshLayout.setEnableRefresh(true)
                    // Hands the server's current timestamp to the adapter along with the first
                    // page.
                    mAdapter.setTime(it.currentTimestamp)
                    mAdapter.setNewData(it.data)
                    num++
                }
            } else {
                if (it.data.size == 0) {
                    // An empty later page leaves num unchanged, so the next load-more asks for the
                    // same page again.
                    ToastUtil.showIconToast(getString(R.string.no_more))

                } else {
                    mAdapter.addData(it.data)
                    num++
                }

            }
            // A page shorter than row ends paging; e.g. 7 items < 10 disables load-more, while
            // exactly 10 keeps it on.
            if (it.data.size < row) {
                srlRefreshLayout.setEnableLoadMore(false)
            } else {
                srlRefreshLayout.setEnableLoadMore(true)
            }

            // Re-points mData at the adapter list, so like and play handlers see appended rows.
            mData = mAdapter.data
        })

        mViewModel.worksWallError.observe(this, Observer {
            srlRefreshLayout.finishRefresh()
            srlRefreshLayout.finishLoadMore()

            // With rows already shown, a failure only produces a toast, and only on Wi-Fi; with no
            // rows, the list is hidden and a no-network view offers a retry from page 1.
            if (mAdapter.data.size > 0) {
                if (NetworkUtils.isWifi()) {
                    ToastUtil.showIconToast(getString(R.string.network_error_none), R.drawable.network_icon_error)
                }
            } else {
                srlRefreshLayout.setEnableRefresh(false)
                srlRefreshLayout.setEnableLoadMore(false)
                rcvWorksList.visibility = View.GONE

                initNoNetworkView(View.OnClickListener {
                    num = 1
                    mViewModel.getWorksWall(mCourseId, num, row)
                })

            }
        })

        //点赞
        mViewModel.likeSuccess.observe(this, Observer {
            // The response carries no position, so the count change goes to whatever mLikePosition
            // holds when it arrives.
            mData[mLikePosition].likeCnt = mData[mLikePosition].likeCnt + 1
            mData[mLikePosition].isLike = 1

            mAdapter.notifyItemChanged(mLikePosition)
        })

        //取消点赞
        mViewModel.unlikeSuccess.observe(this, Observer {
            // Mirror of the like handler: decrements the count on mLikePosition and clears its
            // liked flag.
            mData[mLikePosition].likeCnt = mData[mLikePosition].likeCnt - 1
            mData[mLikePosition].isLike = 0

            mAdapter.notifyItemChanged(mLikePosition)
        })

        //获取激励或作品详情
        mViewModel.localReportDetail.observe(this, Observer {
            // A null local detail falls back to a network fetch for the current row; both paths
            // end in downloadReportAudios with type 1.
            if (it == null) {
                mViewModel.getReportDetail(mData[mCurPosition].id)
            } else {
                mReportDetailBean = it
                mViewModel.downloadReportAudios(type = 1, reportDetailBean = mReportDetailBean)
            }
        })

        //作品或激励详情
        mViewModel.reportDetailResult.observe(this, Observer<BaseResult<ReportDetailBean>> {
            mReportDetailBean = it.data
            mViewModel.downloadReportAudios(type = 1, reportDetailBean = mReportDetailBean)
        })

        //录音下载完成
        mViewModel.audioDownloadFinished.observe(this, Observer<Any> {
            mIsDownloading = false
            // Builds the playable list from userAudios, skipping empty names and names for which
            // FileUtils returns no file.
            val audios = mutableListOf<File>()
            for (s in mReportDetailBean.userAudios) {
                if (!TextUtils.isEmpty(s)) {
                    val file = FileUtils.getAudioFile(mReportDetailBean.zalvaDorId, s)
                    if (file != null) {
                        audios.add(file)
                    }
                }
            }

            // Stops the spinner that startPlay attached to the current button.
            mCurView?.animation?.cancel()

            if (audios.size > 0) {
                // The flag is set before start so the PLAYING callback highlights this row's id.
                mIsPlayingComment = true
                mMediaPlayerManager.loadFiles(audios)
                mMediaPlayerManager.start()
                (mCurView as ImageView).setImageResource(R.drawable.zalvador_pause_record)
            } else {
                ToastUtil.showIconToast("没有录音文件")
                (mCurView as ImageView).setImageResource(R.drawable.zalvador_play_record)
            }

        })

        //下载失败
        mViewModel.audioDownloadFailed.observe(this, Observer<Boolean> {
            mIsDownloading = false
            ToastUtil.showIconToast(getString(R.string.download_failed))

            // Resets only the current row's button; the failed download leaves nothing to play.
            mCurView?.let {
                it.animation?.cancel()
                it.setImageResource(R.drawable.zalvador_play_record)
            }

        })

        //播放点评
        mViewModel.commentAudioFile.observe(this, Observer<File> {
            // Marks comment playback so the state listener updates the comment play state instead
            // of the recording one.
            mIsPlayingReport = true
            mMediaPlayerManager.setFiles(it)
            mMediaPlayerManager.start()
        })

        mViewModel.playStatusUpdated.observe(this, Observer<Boolean> {
            // Redraws every row after the server accepts a comment's played status.
            mAdapter.notifyDataSetChanged()
        })
    }

    override fun initData() {
        // Course id comes from the intent extra, with 0 when it is absent.
        mCourseId = intent.getIntExtra("course_detail_Id", 0)
        mViewModel.getWorksWall(mCourseId, num, row)


        // COMPLETE or STOP clears the active flag and sets the adapter id to 0, PLAYING sets it to
        // the current row's id or its comment id, and ERROR sets -1; in each branch the recording
        // flag is checked before the comment flag.
        mMediaPlayerManager.setOnStateChangedListener { state, _ ->
            mMediaPlayerState = state

            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.STOP) {
                if (mIsPlayingComment) {
                    mIsPlayingComment = false
                    mAdapter.updatePlayState(0)
                } else if (mIsPlayingReport) {
                    mIsPlayingReport = false
                    mAdapter.updatePlayCommentState(0)
                }
            } else if (state == MediaPlayerManager.State.PLAYING) {
                if (mIsPlayingComment) {
                    mAdapter.updatePlayState(mData[mCurPosition].id)
                } else if (mIsPlayingReport) {
                    mAdapter.updatePlayCommentState(mData[mCurPosition].commentInfo.id)
                }
            } else if (state == MediaPlayerManager.State.ERROR) {
                ToastUtil.showIconToast("播放错误")

                if (mIsPlayingComment) {
                    mIsPlayingComment = false
                    mAdapter.updatePlayState(-1)
                    // Logs a failed recording playback together with the current row's course
                    // detail id.
                    ErrorLogUtil.saveErrorLog(
                        4,
                        40006,
                        "跟读作品录音URL无效",
                        "courseDetailId" + mData[mCurPosition].courseDetail.courseDetailId
                    )
                } else if (mIsPlayingReport) {
                    mIsPlayingReport = false
                    mAdapter.updatePlayCommentState(-1)
                }
            }
        }
    }

    override fun initView() {
        titleBar.setOnRightViewClick(object : TitleBar.OnRightViewClick {
            override fun rightClick() {
                val tipsDialog = SimpleDialogFragment.newInstance(R.layout.dialog_works_wall_tip)
                tipsDialog.setMarginLeftAndRight(100)
                tipsDialog.setOutCancelable(true)
                tipsDialog.show(supportFragmentManager)
            }
        })

        // Spinner spins about its own center once per second; a repeatCount of -1 repeats it
        // without end.
        mRotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        mRotateAnimation.duration = 1000
        mRotateAnimation.repeatCount = -1

        rcvWorksList.layoutManager = LinearLayoutManager(mContext)
        rcvWorksList.adapter = mAdapter
        // 关闭条目刷新动画
        val animator = rcvWorksList.itemAnimator
        (animator as SimpleItemAnimator).supportsChangeAnimations = false

        mAdapter.bindToRecyclerView(rcvWorksList)
        val footerView = LayoutInflater.from(mContext).inflate(R.layout.mission_recycle_footer, null)
        val tvTips = footerView.findViewById<TextView>(R.id.tvSlogan)
        // Footer text wraps the session slogan in dashes, e.g. "- slogan -".
        tvTips.text = "- " + UserSession.CoinManager.getSlogan() + " -"
        mAdapter.addFooterView(footerView)

        // One listener serves all child clicks and branches on the clicked view's id.
        mAdapter.setOnItemClickListener { _, view, position ->
            if (view.id == R.id.llLike) {
                mLikePosition = position
                val ivStar = mAdapter.getViewByPosition(position, R.id.ivLike) as ImageView

                //点赞
                if (mData[position].isLike == 0) {
                    UmengAnalytics.trackEvent(this@WorksWallActivity, "btn_praise")
                    mViewModel.likeReport(mData[position].id)

                    val anim = mAdapter.getViewByPosition(position, R.id.anim) as SVGAImageView
                    ivStar.visibility = View.GONE
                    anim.startAnimation()
                    anim.setCallback(object : SVGACallback {
                        override fun onStep(step: Int, progress: Double) {
                        }

                        override fun onFinished() {
                            ivStar.visibility = View.VISIBLE

                        }

                        override fun onRepeat() {

                        }

                        override fun onPause() {

                        }

                    })

                } else {//取消点赞
                    // Unliking swaps the icon at once, while the count waits for unlikeSuccess.
                    mViewModel.unlikeReport(mData[position].id)
                    ivStar.setImageResource(R.drawable.icon_like_1)
                }

            }

            if (view.id == R.id.ivPlayRecord) {
                // Taps are dropped while a download is pending, so mCurView and mCurPosition keep
                // pointing at the row being loaded.
                if (mIsDownloading) return@setOnItemClickListener

                mOldPosition = mCurPosition
                mCurPosition = position
                // On the first tap mCurView is null, so the old view becomes the tapped view
                // itself.
                mOldView = mCurView ?: view as ImageView
                mCurView = view as ImageView

                //是否在正在播放
                if (mMediaPlayerManager.isPlaying) {
                    if (mIsPlayingReport) {
                        mMediaPlayerManager.stop()
                        startPlay(position, view)

                    } else {
                        //是否播放同一个
                        when (mOldPosition == mCurPosition) {
                            true -> {//同一个则暂停
                                mMediaPlayerManager.pause()
                                mCurView?.setImageResource(R.drawable.zalvador_play_record)
                            }

                            else -> {//不是同一个则重新播放
                                mMediaPlayerManager.stop()
                                mOldView?.setImageResource(R.drawable.zalvador_play_record)
                                startPlay(position, view)
                            }
                        }
                    }
                } else {//未在播放
                    UmengAnalytics.trackEvent(this@WorksWallActivity, "btn_play")
                    if (mOldPosition == mCurPosition) { //是否是同一个
                        if (mMediaPlayerState == MediaPlayerManager.State.PAUSE) {//是否是暂停状态
                            mMediaPlayerManager.start()

                        } else {
                            startPlay(position, view)
                        }
                    } else {
                        startPlay(position, view)
                    }
                }
            }

            // If a recording is playing, it stops and the comment starts. If a comment is playing,
            // a tap on the same row only stops it, and a tap on another row switches to that row's
            // comment.
            if (view.id == R.id.viewCommentContent) {
                mOldPosition = mCurPosition
                mCurPosition = position

                //是否在正在播放
                if (mMediaPlayerManager.isPlaying) {
                    if (mIsPlayingComment) {
                        mMediaPlayerManager.stop()
                        playComment(position)

                    } else if (mIsPlayingReport) {
                        mMediaPlayerManager.stop()
                        if (mOldPosition == mCurPosition) return@setOnItemClickListener

                        playComment(position)
                    }
                } else {
                    playComment(position)
                }
            }
        }


        srlRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // Refresh stops playback and restarts paging from page 1.
                mMediaPlayerManager.stop()
                num = 1
                mViewModel.getWorksWall(mCourseId, num, row)

            }

        })

        srlRefreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // Load-more asks for page num, which the list observer advanced after the last
                // non-empty page.
                mViewModel.getWorksWall(mCourseId, num, row)
            }

        })


    }

    private fun playComment(position: Int) {
        // The analytics event depends on whether the tapped work belongs to the signed-in user.
        if (mData[position].authorInfo != null && mData[position].authorInfo!!.userId == UserSession.CoinManager.getUserId()) {
            UmengAnalytics.trackEvent(this@WorksWallActivity, "btn_comment_my")
        } else {
            UmengAnalytics.trackEvent(this@WorksWallActivity, "btn_comment_others")
        }
        val commentBean = mData[position].commentInfo
        if (commentBean != null) {
            val comments = commentBean.comments
            if (comments != null) {
                // Only the first entry of the comment's list is downloaded; its file comes back
                // through commentAudioFile.
                val item = comments[0]
                if (item != null) {
                    mViewModel.downloadCommentAudio(item.url)
                    val curUserId = UserSession.CoinManager.getUserId()
                    //如果是自己未播放的点评 则播放后调用接口设置为已播放
                    if (mData[position].authorInfo != null && curUserId == mData[position].authorInfo.userId) {
                        // An unplayed comment on the user's own work is marked as played locally
                        // first, so a second tap does not send the update again.
                        if (item.playStatus == 0) {
                            item.playStatus = 1
                            mViewModel.updateCommentPlayStatus(mData[position].commentInfo.id, item.url)
                        }
                    }
                }
            }
        }
    }

    private fun startPlay(position: Int, view: ImageView?) {
        // A negative position starts nothing and leaves mIsDownloading unchanged.
        if (position < 0) return

        // Sets the download flag and spinner before the lookup; the result arrives in the
        // localReportDetail observer.
        mIsDownloading = true
        view?.setImageResource(R.drawable.icon_play_loading)
        view?.animation = mRotateAnimation
        view?.animation?.start()

        mViewModel.getLocalReportDetail(mData[position].id)
    }

    override fun onError(e: Exception) {
        super.onError(e)
        // Only ApiException errors show their message to the user; other errors get only the base
        // class handling.
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        }
    }
}
