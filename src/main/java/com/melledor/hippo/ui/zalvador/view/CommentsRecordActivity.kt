/*
 * Shows a paged list of comment records, where each row can be liked, can play its report's
 * recorded audio, or can play the first comment's audio, all through one shared
 * MediaPlayerManager. Taps go through the adapter's item click listener, which calls the
 * ViewModel; results come back through LiveData observers in startObserver that update the list,
 * the player and the row icons. A report plays in a fixed order: local report detail, then the
 * remote detail if none is stored, then an audio download, then file collection and playback.
 * Shared fields such as curPosition, curView and the two playing flags link each tap to the
 * results that arrive later.
 */
package com.melledor.hippo.ui.zalvador.view

import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.entity.CommentRecordBean
import com.melledor.common.entity.ReportDetailBean
import app.net.ApiException
import com.melledor.common.network.BaseResult
import app.download.FileUtils
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.adapter.CommentsRecordAdapter
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import app.utils2.MediaPlayerManager
import app.utils2.NetworkUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_comments_record.*
import java.io.File

class CommentsRecordActivity : ACZBaseVMActivity<ZalvadorViewModel>() {

    private lateinit var recordList: List<CommentRecordBean>
    private lateinit var reportDetailBean: ReportDetailBean

    /**
     * Holds the last state reported by the player listener, so a tap on the paused row can resume
     * playback instead of downloading again.
     */
    private var mediaPlayerState: MediaPlayerManager.State? = null
    private lateinit var rotateAnimation: RotateAnimation
    /**
     * Row of the latest play or comment tap; observers that fire later, such as the report detail
     * and PLAYING handlers, use it to find their record.
     */
    private var curPosition = 0
    private var likePosition = 0
    private var curView: ImageView? = null
    private var oldPosition = 0
    private var oldView: ImageView? = null
    /**
     * True from startPlay until the download finishes or fails; play taps are ignored while it is
     * set.
     */
    private var isDownloading = false
    /**
     * Set only when the report's downloaded userAudios start playing; while it is set, player
     * states go to adapter.updatePlayState.
     */
    private var isPlayingComment = false
    /**
     * Set only when a single comment audio file starts playing; while it is set, player states go
     * to adapter.updatePlayCommentState.
     */
    private var isPlayingReport = false

    /**
     * Next page to request, starting at 1; it advances only when a non-empty page arrives, so an
     * empty or failed load asks for the same page again.
     */
    private var page = 1
    private val row = 10


    override fun bindLayout() = R.layout.activity_comments_record
    private val mediaPlayerManager = MediaPlayerManager()
    private val adapter = CommentsRecordAdapter()

    override fun provideViewModel(): Class<ZalvadorViewModel> {
        return ZalvadorViewModel::class.java
    }

    override fun initView() {
        // One full turn per second around the view's centre, repeating until cancelled; it spins
        // the play icon while audio loads.
        rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 1000
        rotateAnimation.repeatCount = Animation.INFINITE

        rcvCommentsList.layoutManager = LinearLayoutManager(mContext)
        rcvCommentsList.adapter = adapter

        (rcvCommentsList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        adapter.bindToRecyclerView(rcvCommentsList)


        // A single listener handles all row taps and chooses the action from the id of the child
        // view that was tapped.
        adapter.setOnItemClickListener { _, view, position ->
            if (view.id == R.id.llLike) {
                likePosition = position
                val ivLike = adapter.getViewByPosition(position, R.id.ivLikeIcon) as ImageView
                // For an unliked row, the like request is sent and the animated icon plays over
                // the hidden static icon right away; the counts change only when likeSuccess
                // arrives.
                if (recordList[position].isLike == 0) {
                    mViewModel.likeReport(recordList[position].id)
                    val sVgaImageView = adapter.getViewByPosition(position, R.id.svgaImageView) as SVGAImageView
                    ivLike.visibility = View.GONE
                    sVgaImageView.startAnimation()
                    sVgaImageView.setCallback(object : SVGACallback {
                        override fun onPause() {
                        }

                        override fun onStep(frame: Int, percentage: Double) {
                        }

                        // The static icon comes back when the animation ends, whatever the
                        // request's outcome.
                        override fun onFinished() {
                            ivLike.visibility = View.VISIBLE
                        }

                        override fun onRepeat() {

                        }
                    })
                } else {
                    // Unliking swaps the icon at once; the count and flag are changed in the
                    // unlikeSuccess observer.
                    mViewModel.unlikeReport(recordList[position].id)
                    ivLike.setImageResource(R.drawable.icon_like_1)
                }
            }
            if (view.id == R.id.ivPlay) {
                if (isDownloading) {
                    return@setOnItemClickListener
                }
                oldPosition = curPosition
                curPosition = position

                // On the first play tap curView is still null, so oldView becomes the tapped view
                // itself.
                oldView = if (curView != null) curView else view as ImageView
                curView = view as ImageView

                // Example: row 2 is playing its report and row 5 is tapped, so the player stops,
                // row 2 gets the play icon back and row 5 starts loading; tapping row 2 again
                // would only pause it.
                if (mediaPlayerManager.isPlaying) {
                    if (isPlayingReport) {
                        mediaPlayerManager.stop()
                        startPlay(position, curView)
                    } else if (oldPosition == curPosition) {
                        mediaPlayerManager.pause()
                        curView?.setImageResource(R.drawable.zalvador_play_record)
                    } else {
                        mediaPlayerManager.stop()
                        oldView?.setImageResource(R.drawable.zalvador_play_record)

                        startPlay(position, curView)
                    }
                } else if (oldPosition == curPosition && mediaPlayerState == MediaPlayerManager.State.PAUSE) {
                    mediaPlayerManager.start()
                } else {
                    startPlay(position, curView)
                }
            }
            if (view.id == R.id.viewCommentContent) {
                oldPosition = curPosition
                curPosition = position

                // When report audio is playing, a comment tap stops it and plays the comment. When
                // comment audio is playing, the tap stops it, and only a different row starts its
                // own comment, so a second tap on the same row acts as stop.
                if (mediaPlayerManager.isPlaying) {
                    if (isPlayingComment) {
                        mediaPlayerManager.stop()
                        playComment(position)
                    } else if (isPlayingReport) {
                        mediaPlayerManager.stop()
                        if (oldPosition != curPosition) {
                            playComment(position)
                        }
                    }
                } else {
                    playComment(position)
                }
            }
        }

        srlRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // Playback stops first because a refresh replaces the rows that curPosition and
                // curView refer to.
                mediaPlayerManager.stop()
                page = 1
                mViewModel.getCommentRecords(page, row)
            }
        })

        srlRefreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // Requests the stored page, which the result observer has already advanced past
                // the last page loaded.
                mViewModel.getCommentRecords(page, row)
            }
        })
    }

    private fun playComment(position:Int) {
        // Only the first comment is played; a null commentInfo, null comments or a null first
        // entry skips the download and the status update.
        recordList[position].commentInfo?.comments?.get(0)?.let {
            mViewModel.downloadCommentAudio(it.url)

            // The status is set to 1 locally before the server update, so it is sent once per
            // comment; playStatusUpdated then redraws the list.
            if (it.playStatus == 0) {
                it.playStatus = 1
                mViewModel.updateCommentPlayStatus(recordList[position].commentInfo.id, it.url)
            }
        }
    }

    private fun startPlay(position: Int, view: ImageView?) {
        // A negative position stops the method before any state is changed.
        if (position < 0) {
            return
        }
        isDownloading = true
        view?.setImageResource(R.drawable.icon_play_loading)
        view?.animation = rotateAnimation
        view?.animation?.start()
        // Starts the report chain, which ends in audioDownloadFinished or audioDownloadFailed;
        // both reset isDownloading and the spinner.
        mViewModel.getLocalReportDetail(recordList[position].id)
    }

    override fun initData() {
        mViewModel.getCommentRecords(page, row)

        // On stop or completion the flag is cleared and 0 is sent to the adapter; on error, -1 is
        // sent after a toast; while playing, the current row's record id or comment id is sent, so
        // the adapter can mark the row that is active.
        mediaPlayerManager.setOnStateChangedListener { state, percent ->
            mediaPlayerState = state
            if (mediaPlayerState == MediaPlayerManager.State.COMPLETE || mediaPlayerState == MediaPlayerManager.State.STOP) {

                if (isPlayingComment) {
                    isPlayingComment = false

                    adapter.updatePlayState(0)
                } else if (isPlayingReport) {
                    isPlayingReport = false

                    adapter.updatePlayCommentState(0)
                }
            } else if (mediaPlayerState == MediaPlayerManager.State.PLAYING) {
                if (isPlayingComment) {
                    adapter.updatePlayState(recordList[curPosition].id)
                } else if (isPlayingReport) {
                    adapter.updatePlayCommentState(recordList[curPosition].commentInfo.id)
                }
            } else if (mediaPlayerState == MediaPlayerManager.State.ERROR) {
                ToastUtil.showIconToast("播放错误")

                if (isPlayingComment) {
                    isPlayingComment = false

                    adapter.updatePlayState(-1)
                } else if (isPlayingReport) {
                    isPlayingReport = false

                    adapter.updatePlayCommentState(-1)
                }
            }
        }
    }

    override fun startObserver() {
        super.startObserver()

        // Both refresh and load-more indicators are closed on every result, because the same
        // observer serves both requests.
        mViewModel.commentRecordsResult.observe(this, Observer<BaseResult<List<CommentRecordBean>>> {
            run {
                srlRefreshLayout.finishRefresh()
                srlRefreshLayout.finishLoadMore()

                showContentView()
                rcvCommentsList.visibility = View.VISIBLE
                if (page == 1) {
                    // An empty first page disables both refresh and load more and shows the empty
                    // layout in their place.
                    if (it.data.size == 0) {
                        srlRefreshLayout.setEnableRefresh(false)
                        srlRefreshLayout.setEnableLoadMore(false)

                        adapter.setEmptyView(R.layout.view_empty_comment_record, rcvCommentsList)
                    } else {
                        srlRefreshLayout.setEnableRefresh(true)

                        // The server timestamp is given to the adapter before the rows, and only
                        // on the first page.
                        adapter.setTime(it.currentTimestamp)
                        adapter.setNewData(it.data)
                        page++
                    }
                } else {
                    if (it.data.size == 0) {
                        ToastUtil.showIconToast(getString(R.string.no_more))
                    } else {
                        adapter.addData(it.data)
                        page++
                    }
                }

                // Example: 23 records load as 10, 10 and 3; after the third page page is 4 and
                // load more is disabled, since 3 is less than 10.
                if (it.data.size < row) {
                    srlRefreshLayout.setEnableLoadMore(false)
                } else {
                    srlRefreshLayout.setEnableLoadMore(true)
                }
                // recordList is assigned only here, after every page, so positions from clicks
                // index the same list the adapter shows.
                recordList = adapter.getData()
            }
        })

        mViewModel.commentRecordsError.observe(this, Observer<Any> {
            run {
                srlRefreshLayout.finishRefresh()
                srlRefreshLayout.finishLoadMore()

                // When rows are already shown, the list stays and a toast is shown only on Wi-Fi;
                // with no rows, the list is hidden and a retry view reloads from page 1.
                if (adapter.getData().size > 0) {
                    if (NetworkUtils.isWifi()) {
                        ToastUtil.showIconToast(getString(R.string.network_error_none), R.drawable.network_icon_error)
                    }
                } else {
                    srlRefreshLayout.setEnableRefresh(false)
                    srlRefreshLayout.setEnableLoadMore(false)

                    rcvCommentsList.visibility = View.GONE
                    initNoNetworkView(View.OnClickListener {
                        page = 1
                        mViewModel.getCommentRecords(page, row)
                    })
                }
            }
        })

        mViewModel.likeSuccess.observe(this, Observer<Boolean> {
            run {
                // Applies to whichever row likePosition names when the result arrives. Timing taps
                // also move curPosition.
                recordList[likePosition].likeCnt += 1
                recordList[likePosition].isLike = 1

                adapter.notifyItemChanged(likePosition)
            }
        })

        mViewModel.unlikeSuccess.observe(this, Observer<Boolean> {
            run {
                // The mirror of likeSuccess, applied to the row likePosition names when the result
                // arrives.
                recordList[likePosition].likeCnt -= 1
                recordList[likePosition].isLike = 0

                adapter.notifyItemChanged(likePosition)
            }
        })

        mViewModel.localReportDetail.observe(this, Observer<ReportDetailBean> {
            run {
                if (it == null) {
                    // nothing stored locally, request the report
                    mViewModel.getReportDetail(recordList[curPosition].id)
                } else {
                    // Kept in a field because the audioDownloadFinished observer reads its
                    // zalvaDorId and userAudios.
                    reportDetailBean = it

                    mViewModel.downloadReportAudios(1, reportDetailBean)
                }
            }
        })

        mViewModel.reportDetailResult.observe(this, Observer<BaseResult<ReportDetailBean>> {
            // The detail fetched remotely goes into the same download step as a detail found
            // locally.
            reportDetailBean = it.data

            mViewModel.downloadReportAudios(1, reportDetailBean)
        })

        mViewModel.audioDownloadFinished.observe(this, Observer<Any> {
            isDownloading = false

            val fileList = mutableListOf<File>()
            // Empty audio names and names for which FileUtils returns no file are skipped, so only
            // files that resolve are queued.
            for (userAudio in reportDetailBean.userAudios) {
                if (!TextUtils.isEmpty(userAudio)) {
                    val file = FileUtils.getAudioFile(reportDetailBean.zalvaDorId, userAudio)

                    if (file != null) {
                        fileList.add(file)
                    }
                }
            }

            curView?.animation?.cancel()

            // All resolved files are loaded as one queue and playback starts at once; with no
            // files, a toast is shown and the play icon comes back.
            if (fileList.size > 0) {
                isPlayingComment = true

                mediaPlayerManager.loadFiles(fileList)
                mediaPlayerManager.start()

                (curView as ImageView).setImageResource(R.drawable.zalvador_pause_record)
            } else {
                ToastUtil.showIconToast("没有录音文件")
                (curView as ImageView).setImageResource(R.drawable.zalvador_play_record)
            }
        })

        // A failed download returns the row to its idle play icon and allows new play taps.
        mViewModel.audioDownloadFailed.observe(this, Observer<Boolean> {
                isDownloading = false

                ToastUtil.showIconToast(getString(R.string.download_failed))

                curView?.animation?.cancel()
                curView?.setImageResource(R.drawable.zalvador_play_record)
        })

        // The downloaded comment file replaces whatever the player had loaded and starts at once.
        mViewModel.commentAudioFile.observe(this, Observer<File> {
                isPlayingReport = true

                mediaPlayerManager.setFiles(it)

                mediaPlayerManager.start()
        })

        mViewModel.playStatusUpdated.observe(this, Observer<Boolean> {
                // The whole list is redrawn because the changed playStatus could be on any row.
                adapter.notifyDataSetChanged()
            })
    }

    override fun onResume() {
        super.onResume()
        UmengAnalytics.trackEvent(this, "page_commet_record")
    }

    /**
     * The base handler runs first; only API errors also show their message as a toast.
     */
    override fun onError(throwable: Exception) {
        super.onError(throwable)
        if (throwable is ApiException) {
            ToastUtil.showIconToast(throwable.errorMessage)
        }
    }

    override fun onStop() {
        super.onStop()
        // Playback also stops in onPause, so leaving the screen stops audio before it stops being
        // visible.
        mediaPlayerManager.stop()
    }

    override fun onPause() {
        super.onPause()
        mediaPlayerManager.stop()
    }

    override fun onDestroy() { //Activity销毁要释放播放模块资源
        super.onDestroy()
        mediaPlayerManager.release()
    }
}
