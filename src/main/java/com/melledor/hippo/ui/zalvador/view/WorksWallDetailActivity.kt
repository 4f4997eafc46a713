/*
 * Shows the detail screen for one report: its course, author, like state and teacher comments,
 * loaded by the id passed in the intent. The same screen plays the report's own recordings and
 * each teacher comment's audio through one shared MediaPlayerManager. Click handlers in initView
 * only ask ZalvadorViewModel to download audio. The LiveData observers in startObserver then load
 * the files and start playback. The flags mIsPlayingReport and mIsPlayingComment record which
 * source the single player is playing, so the state listener and click handlers treat its end
 * correctly. Listening lengths for the first three comments are collected while the screen is open
 * and posted as one play-detail summary in onDestroy.
 */
package com.melledor.hippo.ui.zalvador.view

import android.annotation.SuppressLint
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.melledor.common.base.ACZBaseVMActivity
import app.config.UserSession
import com.melledor.common.entity.CommentInfoBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.entity.SaveAudioPlayDetailBean
import com.melledor.common.entity.SaveAudioPlayDetailBean.PlayDetail
import app.net.ACZRetrofitClient
import app.net.ApiException
import app.download.FileUtils
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import app.download.launchCoroutine
import app.download.toRequestBody
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.adapter.TeacherCommentAdapter
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import app.utils2.DateUtils
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.MediaPlayerManager.State
import app.utils2.setDebouncedClickListener
import app.utils2.toJson
import kotlinx.coroutines.Dispatchers
import kotlinx.android.synthetic.main.activity_works_wall_detail.*
import java.io.File

class WorksWallDetailActivity : ACZBaseVMActivity<ZalvadorViewModel>() {
    /**
     * Set in the report-detail observer when the author's userId equals the session user. It gates
     * the comment read check and play-status updates, and is passed on to the download screen.
     */
    private var mIsSelf = false
    /**
     * Report id from the "report_id" extra, 0 when the extra is missing. It is used for the detail
     * request, the read check and the saved play detail.
     */
    private var mId = 0
    /**
     * Set only when the report has a non-empty comment list; otherwise it stays 0 and is still
     * sent in the play-detail summary.
     */
    private var mCommentId = 0
    /**
     * Null until the detail request succeeds, so the like and report-info clicks do nothing before
     * then.
     */
    private var mReportDetail: ReportDetailBean? = null
    private lateinit var mAdapter: TeacherCommentAdapter
    /**
     * One player serves both the report recordings and the comments, so starting one source pauses
     * the other.
     */
    private val mMediaPlayerManager = MediaPlayerManager()
    /**
     * Last state seen by the state listener; the listener reads it right after assigning it to
     * tell completion from stop.
     */
    private var mMediaPlayerState: State? = null
    private lateinit var mRotateAnimation: RotateAnimation
    private var mIsPlayingReport = false
    private var mIsPlayingComment = false
    /**
     * Adapter index of the most recently clicked comment; mOldPosition holds the index clicked
     * before it.
     */
    private var mCurPosition = 0
    private var mOldPosition = 0

    //音频播放数据
    private var mPlayDetail: SaveAudioPlayDetailBean? = null
    /**
     * Play counters for comment positions 0, 1 and 2 only. Each is created on its first counted
     * play and incremented on later ones.
     */
    private var mPlayDetailOne: PlayDetail? = null
    private var mPlayDetailTwo: PlayDetail? = null
    private var mPlayDetailThree: PlayDetail? = null
    private var commentAudioPlayDetails: MutableList<PlayDetail?> = ArrayList()
    /**
     * Listening lengths as reported by the player, one list per tracked position. An entry is the
     * current position when playback is interrupted, or the full duration when it completes.
     */
    private var mPlayOneTime: MutableList<Int> = ArrayList()
    private var mPlayTwoTime: MutableList<Int> = ArrayList()
    private var mPlayThreeTime: MutableList<Int> = ArrayList()

    /**
     * Shows a spinning loading icon and requests the report audio download. Playback itself starts
     * in the audioDownloadFinished observer, which also cancels the spin.
     */
    private fun playReport() {
        ivPlay.setImageResource(R.drawable.icon_play_loading)
        ivPlay.animation = mRotateAnimation
        ivPlay.animation?.start()
        mReportDetail?.let {
            mViewModel.downloadReportAudios(1, it)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        mId = intent.getIntExtra("report_id", 0)
        mViewModel.getReportDetail(mId)
        // Runs on every player state change; only COMPLETE and STOP are handled, to reset
        // whichever source was playing.
        mMediaPlayerManager.setOnStateChangedListener { it, error ->
            mMediaPlayerState = it
            if (it == State.COMPLETE || it == State.STOP) {
                if (mIsPlayingReport) {
                    mIsPlayingReport = false
                    ivPlay.setImageResource(R.drawable.zalvador_play_record)
                }

                if (mIsPlayingComment) {
                    mIsPlayingComment = false
                    mAdapter.updatePlayState("")
                    // The listing length is logged only on natural completion, not on stop. For
                    // example, finishing a 30000-long comment at position 0 adds 30000 to
                    // mPlayOneTime.
                    if (mMediaPlayerState == State.COMPLETE) {
                        // Positions above 2 match no branch, so their listening time is not
                        // recorded.
                        when (mCurPosition) {
                            0 -> {
                                mPlayOneTime.add(mMediaPlayerManager.getDuration())
                            }
                            1 -> {
                                mPlayTwoTime.add(mMediaPlayerManager.getDuration())
                            }
                            2 -> {
                                mPlayThreeTime.add(mMediaPlayerManager.getDuration())
                            }
                        }
                    }
                }
            }
        }
    }
    
    override fun initView() {
        rcvTeacherComments.layoutManager = LinearLayoutManager(mContext)
        mAdapter = TeacherCommentAdapter()
        rcvTeacherComments.adapter = mAdapter
        mAdapter.bindToRecyclerView(rcvTeacherComments)

        // Spins the play icon about its own centre, one full turn per 1000 ms, repeating until the
        // animation is cancelled.
        mRotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        mRotateAnimation.duration = 1000
        mRotateAnimation.repeatCount = Animation.INFINITE

        // Three cases. If a comment is playing, log its elapsed time, pause it and switch to the
        // report. If the report is playing, pause it. If the player is idle, start the report.
        ivPlay.setDebouncedClickListener {
            if (mMediaPlayerManager.isPlaying) {
                if (mIsPlayingComment) {
                    when (mCurPosition) {
                        0 -> {
                            // For example, pausing comment 0 at 12000 adds 12000 to mPlayOneTime.
                            mPlayOneTime.add(mMediaPlayerManager.getCurrentPosition())
                        }
                        1 -> {
                            mPlayTwoTime.add(mMediaPlayerManager.getCurrentPosition())
                        }
                        2 -> {
                            mPlayThreeTime.add(mMediaPlayerManager.getCurrentPosition())
                        }
                    }
                    mMediaPlayerManager.pause()
                    mIsPlayingComment = false
                    mAdapter.updatePlayState("")
                    playReport()
                } else {
                    mMediaPlayerManager.pause()
                    ivPlay.setImageResource(R.drawable.zalvador_play_record)
                }
            } else {
                playReport()
            }
        }
        // Liking hides the static icon while the SVGA animation plays and shows it again in
        // onFinished. The count and flag change only once likeSuccess or unlikeSuccess arrives.
        llLike.setDebouncedClickListener {
            mReportDetail?.let {
                if (it.isLike == 0) {
                    mViewModel.likeReport(it.id)
                    ivLike.visibility = View.GONE
                    svgaLike.startAnimation()
                    svgaLike.setCallback(object : com.opensource.svgaplayer.SVGACallback {
                        override fun onStep(
                            i: Int,
                            d: Double
                        ) {
                        }

                        override fun onFinished() {
                            ivLike.visibility = View.VISIBLE
                        }

                        override fun onPause() {
                        }

                        override fun onRepeat() {

                        }
                    })
                } else {
                    mViewModel.unlikeReport(it.id)
                    // The unliked icon is set at once, before the server answers; showLike sets it
                    // again on success.
                    ivLike.setImageResource(R.drawable.icon_like_1)
                }
            }
        }

        rlReportInfo.setDebouncedClickListener {
            mReportDetail?.let {
                val bundle = bundleOf(
                    "course_cover" to it.courseDetail.coverImage,
                    "course_name" to it.courseDetail.enName,
                    "course_star_count" to it.starCnt,
                    "report_id" to it.id,
                    "pic_book_type" to 1,
                    "pic_book_id" to it.zalvaDorId,
                    "is_self_report" to mIsSelf
                )
                val intent = Intent(this, ZalvaDorDownloadActivity::class.java)
                intent.putExtras(bundle)
                // A negative request code means no result is delivered back to this activity.
                startActivityForResult(intent, -1)
            }
        }

        // Only clicks on the comment content view are handled.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if (view.id == R.id.rlCommentContent) {
                UmengAnalytics.trackEvent(mContext, "btn_play_detail")
                // Positions shift before anything else, so the branches below can tell a repeat
                // click from a click on another comment.
                mOldPosition = mCurPosition
                mCurPosition = position
                // The author's first listen of an unplayed comment marks it played locally and
                // tells the server. The playStatusUpdated observer then redraws the list.
                if (mIsSelf && (mAdapter.data[position] as CommentInfoBean).playStatus == 0) {
                    (mAdapter.data[position] as CommentInfoBean).playStatus = 1
                    mViewModel.updateCommentPlayStatus(mCommentId, (mAdapter.data[position] as CommentInfoBean).url)
                }
                if (mMediaPlayerManager.isPlaying) {
                    if (mIsPlayingComment) {
                        // The comment that was playing is the one clicked before
                        when (mOldPosition) {
                            0 -> {
                                mPlayOneTime.add(mMediaPlayerManager.getCurrentPosition())
                            }
                            1 -> {
                                mPlayTwoTime.add(mMediaPlayerManager.getCurrentPosition())
                            }
                            2 -> {
                                mPlayThreeTime.add(mMediaPlayerManager.getCurrentPosition())
                            }
                        }
                    }
                    mMediaPlayerManager.pause()
                    //说明不是相同点击 (or the recording was playing)
                    if (mOldPosition != mCurPosition || !mIsPlayingComment) {
                        mViewModel.downloadCommentAudio((mAdapter.data[position] as CommentInfoBean).url)
                        mAdapter.updatePlayState((mAdapter.data[position] as CommentInfoBean).url)
                    } else {
                        mIsPlayingComment = false
                        mAdapter.updatePlayState("")
                    }
                } else {
                    // When the player is idle, the click is counted for positions 0 to 2. The
                    // first play creates PlayDetail(url, 1, 0); later plays increment playCnt.
                    when (position) {
                        0 -> {
                            mPlayDetailOne = if (mPlayDetailOne == null) {
                                PlayDetail(
                                    (mAdapter.data[position] as CommentInfoBean).url,
                                    1,
                                    0
                                )
                            } else {
                                mPlayDetailOne?.apply {
                                    playCnt++
                                }
                            }
                        }
                        1 -> {
                            mPlayDetailTwo = if (mPlayDetailTwo == null) {
                                PlayDetail(
                                    (mAdapter.data[position] as CommentInfoBean).url,
                                    1,
                                    0
                                )
                            } else {
                                mPlayDetailTwo?.apply {
                                    playCnt++
                                }
                            }
                        }
                        2 -> {
                            mPlayDetailThree = if (mPlayDetailThree == null) {
                                PlayDetail(
                                    (mAdapter.data[position] as CommentInfoBean).url,
                                    1,
                                    0
                                )
                            } else {
                                mPlayDetailThree?.apply {
                                    playCnt++
                                }
                            }
                        }
                    }
                    // Marks the clicked comment as playing in the adapter. Audio starts later, in
                    // the commentAudioFile observer.
                    mViewModel.downloadCommentAudio((mAdapter.data[position] as CommentInfoBean).url)
                    mAdapter.updatePlayState((mAdapter.data[position] as CommentInfoBean).url)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun startObserver() {
        super.startObserver()
        mViewModel.reportDetailResult.observe(this, Observer { result ->
            result.data?.let {
                mReportDetail = it
                tvEnTitle.text = it.courseDetail.enName
                sbStar.setStarMark(it.starCnt)

                showLike(it)
                it.authorInfo?.let { authorInfo ->
                    mIsSelf = authorInfo.userId == UserSession.getUserId()
                    tvStudentName.text = authorInfo.enName
                    tvStudentAge.text = DateUtils.getAge(System.currentTimeMillis(), authorInfo.birDate)
                    ImageLoader.loadUrl(mContext, civStudentHead, authorInfo.portrait)
                }
                if (mIsSelf) {
                    mViewModel.checkCommentRead(mId)
                }
                // Publish time is formatted against the server timestamp in the result, not the
                // device clock.
                tvTime.text = DateUtils.formatTime(result.currentTimestamp, it.publishTime)
                ImageLoader.loadUrlWithRadius(mContext, ivCover, 4f, it.courseDetail.coverImage)
                // A non-empty comment list fills the adapter and returns early from the observer.
                // A null commentInfo, or a null or empty list, falls through to the empty-comment
                // views.
                it.commentInfo?.let { commentInfo ->
                    commentInfo.comments?.let { list ->
                        if (list.isNotEmpty()) {
                            mCommentId = commentInfo.id
                            tvCommentTime.text = DateUtils.formatTime(result.currentTimestamp, commentInfo.commentTime)
                            mAdapter.setCommentInfo(commentInfo, mIsSelf)
                            mAdapter.setNewData(commentInfo.comments)
                            tvCommentCount.text = "共${list.size}条老师评论"
                            tvCommentCount.visibility = View.VISIBLE
                            tvEmptyComment.visibility = View.GONE
                            return@Observer
                        }
                    }
                }
                tvCommentCount.visibility = View.GONE
                tvEmptyComment.visibility = View.VISIBLE
            }
        })

        // Builds the playlist from userAudios in order, skipping empty URLs and any URL for which
        // getAudioFile returns null. If no file remains, playback does not start and a toast is
        // shown.
        mViewModel.audioDownloadFinished.observe(this, Observer {
            val list: MutableList<File> = ArrayList()
            mReportDetail?.let {
                it.userAudios.forEach {url->
                    if(!TextUtils.isEmpty(url)){
                        val file = FileUtils.getAudioFile(it.zalvaDorId, url)
                        if (file != null) {
                            list.add(file)
                        }
                    }
                }
            }
            ivPlay?.animation?.cancel()
            if (list.size > 0) {
                // The flag is set before start so that the state listener attributes the end of
                // playback to the report.
                mIsPlayingReport = true
                mMediaPlayerManager.loadFiles(list)
                mMediaPlayerManager.start()
                ivPlay.setImageResource(R.drawable.zalvador_pause_record)
            } else {
                ToastUtil.showIconToast("没有录音文件")
                ivPlay.setImageResource(R.drawable.zalvador_play_record)
            }
        })

        // On download failure the spin stops and the icon returns to its idle play image.
        mViewModel.audioDownloadFailed.observe(this, Observer {
            ToastUtil.showIconToast(getString(R.string.download_failed))
            ivPlay.animation?.cancel()
            ivPlay.setImageResource(R.drawable.zalvador_play_record)
        })

        mViewModel.likeSuccess.observe(this, Observer {
            // mReportDetail is set here, because like requests are only sent from llLike while it
            // is non-null.
            mReportDetail!!.apply {
                likeCnt++
                isLike = 1
            }
            mReportDetail?.let {
                showLike(it)
            }
        })

        mViewModel.unlikeSuccess.observe(this, Observer {
            mReportDetail!!.apply {
                likeCnt--
                isLike = 0
            }
            mReportDetail?.let {
                showLike(it)
            }
        })

        mViewModel.commentAudioFile.observe(this, Observer {
            // The flag is set before start so that completion or stop is treated as the end of a
            // comment. setFiles replaces whatever was loaded before.
            mIsPlayingComment = true
            mMediaPlayerManager.setFiles(it)
            mMediaPlayerManager.start()
        })

        mViewModel.playStatusUpdated.observe(this, Observer {
            mAdapter.notifyDataSetChanged()
        })
    }

    /**
     * Releases the player, then builds and posts the play-detail summary on the IO dispatcher.
     * Each total is the sum of its list; for example, mPlayOneTime [12000, 30000] gives
     * totalPlayTime 42000. Positions never counted stay null in commentAudioPlayDetails.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMediaPlayerManager.release()
        launchCoroutine(Dispatchers.IO) {
            mPlayDetail = SaveAudioPlayDetailBean(mId, mCommentId, "android")
            mPlayDetail?.let {
                var mTotalTimeOne = 0
                mPlayOneTime.forEach { time ->
                    mTotalTimeOne += time
                }
                var mTotalTimeTwo = 0
                mPlayTwoTime.forEach { time ->
                    mTotalTimeTwo += time
                }
                var mTotalTimeThree = 0
                mPlayThreeTime.forEach { time ->
                    mTotalTimeThree += time
                }
                mPlayDetailOne?.playTimes = mPlayOneTime
                mPlayDetailOne?.totalPlayTime = mTotalTimeOne
                mPlayDetailTwo?.playTimes = mPlayTwoTime
                mPlayDetailTwo?.totalPlayTime = mTotalTimeTwo
                mPlayDetailThree?.playTimes = mPlayThreeTime
                mPlayDetailThree?.totalPlayTime = mTotalTimeThree
                commentAudioPlayDetails = mutableListOf(mPlayDetailOne, mPlayDetailTwo, mPlayDetailThree)
                it.commentAudioPlayDetails = commentAudioPlayDetails
                // The summary is serialised to JSON and sent as the request body.
                ACZRetrofitClient.getIApiService2()
                    .saveAudioPlayDetail(it.toJson().toRequestBody())
            }

        }
    }

    @SuppressLint("SetTextI18n")
    private fun showLike(it: ReportDetailBean) {
        if (it.likeCnt == 0) {
            tvLikeCount.text = "Like"
        } else {
            tvLikeCount.text = "${it.likeCnt}"
        }
        if (it.isLike == 1) {
            ivLike.setImageResource(R.drawable.icon_like_24)
        } else {
            ivLike.setImageResource(R.drawable.icon_like_1)
        }
    }

    /**
     * Only ApiException messages are shown to the user; other errors are left to the base
     * handling.
     */
    override fun onError(e: Exception) {
        super.onError(e)
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        }
    }

    /**
     * Pausing in both onPause and onStop keeps audio from playing while the screen is not visible.
     * Release happens only in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        mMediaPlayerManager.pause()
    }

    override fun onResume() {
        super.onResume()
        UmengAnalytics.trackEvent(this, "page_detail")
    }

    override fun onStop() {
        super.onStop()
        mMediaPlayerManager.pause()
    }

    override fun bindLayout(): Int {
        return R.layout.activity_works_wall_detail
    }

    override fun provideViewModel() = ZalvadorViewModel::class.java

}
