/*
 * Plays back a recorded live class and overlays its timed questions on the video. initView reads
 * the room, class and course ids from the launching intent and hands them to LiveRoomVM and an
 * embedded LiveQuestionFragment. initData asks the view model to load action data from the action
 * URL. Video playback only starts once that data arrives through liveActionLiveData. Playback
 * progress then shows each question near its start time, event-bus messages show stars or fetch
 * vote ranks, and the end of the video opens LivePlaybackEndActivity with the same extras.
 */
package com.melledor.hippo.ui.livecast.view

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.log.ErrorLogUtil
import app.oss.analytics.UmengAnalytics as EventTracker
import com.melledor.utils.logger.Logger
import com.google.android.exoplayer2.ExoPlaybackException
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LiveQuestionBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.viewmodel.LiveRoomVM
import com.melledor.hippo.ui.livecast.widget.LiveRoomStarLayout
import com.melledor.hippo.ui.video.VideoPlayActivity

/**
 * <p>说明：直播回放页面</p>
 */
class LivePlaybackActivity : VideoPlayActivity() {

    private lateinit var mViewModel: LiveRoomVM
    private var mLiveQuestionBean: LiveQuestionBean? = null

    private var mActionUrl: String? = null
    private var mPlaybackUrl: String? = null
    /**
     * Always 0 and never reassigned; the same value goes to both the view model and the question
     * fragment.
     */
    private val isLive: Int = 0
    private var mRoomID: Int = 0
    private var mRoomName: String = ""
    private var mClassSchId: Int = 0
    private var mClassCampId: Int = 0
    private var mCourseDetailId: Int = 0

    private val mQuestionFragment = LiveQuestionFragment()

    /**
     * Uses mViewModel, which is assigned in initView. Without an action URL nothing is loaded, and
     * since startPlay is only reached from the liveActionLiveData observer, the video never
     * starts.
     */
    override fun initData() {
        super.initData()
        // observeForever is not tied to the activity lifecycle, so both observers stay registered
        // until onDestroy removes them.
        LiveEventBus.get("live_show_star", Int::class.java).observeForever(starObserver)
        LiveEventBus.get("live_vote_rank", Int::class.java).observeForever(voteRankObserver)

        mActionUrl?.let {
            mViewModel.start(it)
        }
    }

    override fun initView() {
        super.initView()
        mViewModel = ViewModelProviders.of(this).get(LiveRoomVM::class.java)
        // Any missing int extra falls back to 0, and that 0 is passed on unchanged.
        mRoomID = intent.getIntExtra("class_room_id", 0)

        mClassSchId = intent.getIntExtra("class_sch_id", 0)
        mClassCampId = intent.getIntExtra("class_camp_id", 0)
        mCourseDetailId = intent.getIntExtra("course_detail_Id", 0)
        mRoomName = intent.getStringExtra("class_room_name") ?: ""
        mActionUrl = intent.getStringExtra("class_action_url")
        mPlaybackUrl = intent.getStringExtra("class_play_url")
        mViewModel.initParam(
            classSchId = mClassSchId,
            classCampId = mClassCampId,
            courseDetailId = mCourseDetailId,
            roomId = mRoomID,
            live = isLive
        )

        supportFragmentManager.beginTransaction().apply {
            add(R.id.llQuestion, mQuestionFragment)
            commit()
        }
        mQuestionFragment.setParam(mClassSchId, mClassCampId, mCourseDetailId, mRoomID, isLive)

        findViewById<TextView>(R.id.tvVideoTitle).text = mRoomName

        mViewModel.actionProgressLiveData.observe(this, androidx.lifecycle.Observer {
            // Only positive task ids reach the fragment; 0 or negative values are ignored.
            if (it > 0) {
                mQuestionFragment.setTaskId(it)
            }
        })

        mViewModel.startLiveData.observe(this, androidx.lifecycle.Observer {
            val tvDownloadProgress = findViewById<TextView>(R.id.tvDownloadProgress)
            tvDownloadProgress.visibility = View.VISIBLE
            // Alpha is reset on every update, so an update arriving after the fade makes the text
            // visible again.
            tvDownloadProgress.alpha = 1f
            tvDownloadProgress.text = getString(R.string.live_cast_load_data, it)
            // Only the value 100 starts the fade; the text then goes from fully visible to
            // invisible over 1500 ms and stays in the layout as VISIBLE.
            if (it == 100) {
                ObjectAnimator.ofFloat(tvDownloadProgress, "alpha", 1f, 0f)
                    .apply {
                        duration = 1500
                        start()
                    }
            }
        })

        mViewModel.liveErrorLiveData.observe(this, androidx.lifecycle.Observer {
            val msg = getString(R.string.live_cast_load_failed, it)
            val left = getString(R.string.live_playback_quit)
            val right = getString(R.string.live_cast_retry)
            // The left button leaves the playback, and the right button retries the same action
            // URL, which may emit this error again and open another dialog.
            CommonDialogFragment.newInstance("", msg, left = left, right = right, hideStatus = true).apply {
                setOnViewClick(object : CommonDialogFragment.OnViewClick {
                    override fun leftClick() {
                        finish()
                    }

                    override fun rightClick() {
                        mActionUrl?.let {
                            mViewModel.start(it)
                        }
                    }

                })
            }.show(supportFragmentManager)
        })

        // Each emission replaces the stored question data and calls startPlay again, so a
        // successful retry also restarts the video.
        mViewModel.liveActionLiveData.observe(this, androidx.lifecycle.Observer {
            mLiveQuestionBean = it
            mPlaybackUrl?.let {
                startPlay(it)
            }
        })

        mViewModel.liveVoteRankLiveData.observe(this, androidx.lifecycle.Observer {
            mQuestionFragment.showVoteResult(it)
        })
    }

    private val starObserver = object : androidx.lifecycle.Observer<Int> {
        override fun onChanged(it: Int) {
            Logger.log("----> LivePlaybackActivity SHOW_STAR ")
            // The event's integer is passed straight to the star layout.
            findViewById<LiveRoomStarLayout>(R.id.scoreLayout).show(it)
        }
    }

    private val voteRankObserver = object : androidx.lifecycle.Observer<Int> {
        override fun onChanged(it: Int) {
            Logger.log("-----> LivePlaybackActivity SHOW_VOTE_RANK id=${mQuestionFragment.getQuestionId()}")
            // Uses whichever question id the fragment holds at the moment the event arrives.
            mViewModel.requestVoteRank(mQuestionFragment.getQuestionId())
        }
    }

    /**
     * Keeps the player's bottom bar disabled while the fragment reports a question in progress.
     */
    override fun isBottomBarDisable(): Boolean {
        return mQuestionFragment.isQuestionDoing
    }

    /**
     * super is not called, so back never closes the page directly; only the dialog's right button
     * finishes it, and the left button just dismisses the dialog.
     */
    override fun onBackPressed() {
        val msg = resources.getString(R.string.live_playback_quit_content)
        val dialog = CommonDialogFragment.newInstance("", msg, hideStatus = true)
        dialog.show(supportFragmentManager)
        dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun leftClick() {
                EventTracker.trackEvent(this@LivePlaybackActivity, "btn_exitplayback_no")
                dialog.dismissDialog()
            }

            override fun rightClick() {
                EventTracker.trackEvent(this@LivePlaybackActivity, "btn_exitplayback_yes")
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the class end on every destroy, including when the user leaves early through a
        // dialog.
        mViewModel.requestClassEnd()
        LiveEventBus.get("live_show_star", Int::class.java).removeObserver(starObserver)
        LiveEventBus.get("live_vote_rank", Int::class.java).removeObserver(voteRankObserver)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onPause() {
        super.onPause()
        // Orientation is only switched on API 27 and above: landscape while resumed, portrait when
        // paused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    override fun onPlayEnd() {
        EventTracker.trackEventWithParams(this, "page_playback_over", mapOf("lesson_id" to "$mCourseDetailId"))
        val bundle = bundleOf(
            "class_action_url" to mActionUrl,
            "class_play_url" to mPlaybackUrl,
            "class_room_id" to mRoomID,
            "class_sch_id" to mClassSchId,
            "class_camp_id" to mClassCampId,
            "course_detail_Id" to mCourseDetailId,
            "class_room_name" to mRoomName
        )
        // A negative request code means no result is delivered back. This activity finishes right
        // after launching, so the end screen replaces it.
        startActivityForResult(Intent(this, LivePlaybackEndActivity::class.java).apply {
            bundle?.let {
                putExtras(it)
            }
        }, -1)
        finish()
    }

    override fun onPlayError(error: ExoPlaybackException?) {
        val msg = error?.message
        // When error is null, the interpolated message contains the text "null".
        ErrorLogUtil.saveErrorLog(3, 30008, "加载回放视频失败，$msg", "courseDetailId=${mCourseDetailId}", courseDetailId = mCourseDetailId)
    }

    /**
     * Left empty; starting playback triggers nothing extra here.
     */
    override fun onPlayStart() {

    }

    override fun onPlayProgress(position: Long, duration: Long) {
        // The questions are scanned in list order. For example, a question with beginTimeMill
        // 10000 matches any position from 9950 to 10050. Every progress callback inside that
        // window calls showQuestionUI again, and return stops at the first match, so at most one
        // question is shown per tick.
        mLiveQuestionBean?.let {
            // show a question once playback is within 50 ms of its start time
            it.questions?.forEach { q ->
                if ((q.beginTimeMill - 50) <= position && (q.beginTimeMill + 50) >= position) {
                    Logger.log("----> onPlayProgress $position")
                    // Hides the player controls before the question UI is shown.
                    hideBar2()
                    mQuestionFragment.showQuestionUI(q)
                    return
                }
            }
        }
    }

    /**
     * Left empty; subtitle clicks do nothing on this page.
     */
    override fun onSubtitleClick() {

    }

    /**
     * Left empty; definition clicks do nothing on this page.
     */
    override fun onDefinitionClick() {

    }

}
