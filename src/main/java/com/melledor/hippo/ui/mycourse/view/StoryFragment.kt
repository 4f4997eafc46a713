/*
 * Shows one picture-book page: a cover image boxed to a 3:4 portrait shape, an English subtitle
 * that a held translate icon swaps for Chinese, and page audio. The arguments from newInstance are
 * read in initData, and onResume then acts on the story type. Type 5 plays the page audio; type 10
 * shows an end page and plays an end sound. The host must inject the Handler and
 * MediaPlayerManager through the setters; without them, audio and delayed steps are silently
 * skipped. Each pause reports page time and total translate-hold time, and page turns are
 * requested through the "next_page" event.
 */
package com.melledor.hippo.ui.mycourse.view

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import com.melledor.common.base.ACZBaseFragment
import app.config.AudioEffectPlayer
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import app.log.ErrorLogUtil
import app.download.FileUtils
import app.download.LiveEventBus2
import app.download.TimingUtil
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import kotlinx.android.synthetic.main.fragment_story.*

class StoryFragment : ACZBaseFragment() {
    // Comes from the "data" argument. It is null for the cover-only end page, which then skips
    // subtitles, the picUrl cover, listeners and report saving.
    var data : LessonResourceDetailBean.Section.Resource?=null
    // True only while a finger is down on the translate icon.
    var touchTranslate = false
    private var touchTranslateStartTime = 0L
    // Summed over every press and sent as translationTime on each pause. It is not reset in this
    // class, so later pauses report the running total.
    private var touchTranslateTotalTime = 0L

    private var mediaPlayer: MediaPlayerManager? = null

    private var handler: Handler? = null
    private var storyType: Int = 0
    // Read once, when the fragment object is constructed.
    private var courseDetailId = DalvaLorManager.courseDetailId
    private val timingUtil = TimingUtil()

    companion object {
        fun newInstance(data: LessonResourceDetailBean.Section.Resource,type:Int): StoryFragment {
            val fragment = StoryFragment()
            val bundle = Bundle()
            bundle.putSerializable("data", data)
            bundle.putInt("story_type", type)
            fragment.arguments = bundle
            return fragment
        }

        // Builds the end page, which carries only a cover URL and no resource.
        fun newInstance(coverUrl: String?,type: Int): StoryFragment {
            val fragment = StoryFragment()
            val bundle = Bundle()
            bundle.putString("course_cover", coverUrl)
            bundle.putInt("story_type", type)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun bindLayout(): Int {
        return R.layout.fragment_story
    }

    override fun initView(view: View) {
        // Fits the cover into a 3:4 width-to-height box after the first layout pass. The listener
        // removes itself, so setting the new layout params does not resize again.
        ivCover.viewTreeObserver.addOnGlobalLayoutListener (object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layoutParams = ivCover.layoutParams
                //取出图片控件的宽度（View的宽度是已经经过测量的控件宽度）
                val width = ivCover.width * 4 / 3
                // Example: a 600x400 view gives 800 > 400, so width becomes 300. A 300x500 view
                // gives 400 < 500, so height becomes 400.
                if (width > ivCover.height) {
                    layoutParams.width = ivCover.height * 3 / 4
                } else {
                    layoutParams.height = ivCover.width * 4 / 3
                }
                ivCover.layoutParams = layoutParams
                //移除监听事件
                ivCover.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        });


    }

    private var audioUrl = ""
    private var coverUrl = ""

    override fun initData() {
        data = arguments?.getSerializable("data") as LessonResourceDetailBean.Section.Resource?
        storyType = arguments?.getInt("story_type") ?: 5
        coverUrl = arguments?.getString("course_cover") ?: ""

        //结尾页
        if(storyType == 10){
            // A null file skips the image load, and the end marker is shown either way.
            var cover = FileUtils.getHippoFileOrLog(courseDetailId, coverUrl)
            cover?.apply {
                ImageLoader.loadFileWithRadius(mContext, ivCover, 10f,this)
            }
            ivTheEnd.visibility = View.VISIBLE
            rlText.visibility = View.GONE
        }

        data?.apply {
            var cn = ""
            pickBookAudioList?.apply {
                // Only the first entry is read, and the list must hold at least one entry. The page's
                // own audioUrl is meant, not the resource's field of the same name.
                this@StoryFragment.audioUrl = this[0].audioUrl
                cn = this[0].cnSubTitle
                val en = this[0].enSubTitle
                // A blank pair is logged, but the page is still shown with the empty English text.
                if (cn.isBlank() && en.isBlank()) {
                    ErrorLogUtil.saveErrorLog(4,40013,"绘本字幕不能为空","courseDetailId" + courseDetailId + " , sectionId" + DalvaLorManager.currentLinkData.id,courseDetailId = courseDetailId)
                }
                tvText.text =en
                // The icon appears only when Chinese text exists. The listeners below capture cn.
                if(!TextUtils.isEmpty(cn)){
                    ivTranslate.visibility = View.VISIBLE
                }
            }

            var cover = FileUtils.getHippoFileOrLog(courseDetailId, picUrl)
            cover?.apply {
                ImageLoader.loadFileWithRadius(mContext, ivCover, 10f,this)
            }

            ivTranslate.setOnLongClickListener(object :View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    tvText.text = cn
                    return false
                }

            })

            ivTranslate.setOnTouchListener(object :View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when(event?.action){
                        MotionEvent.ACTION_DOWN ->{
                            // Records when the hold starts so that ACTION_UP or ACTION_CANCEL can
                            // add its duration.
                            touchTranslateStartTime = System.currentTimeMillis();
                            touchTranslate = true
                            tvCNText.text = cn
                            tvCNText.visibility = View.VISIBLE
                            tvText.visibility = View.GONE
                        }

                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            touchTranslateTotalTime += System.currentTimeMillis() - touchTranslateStartTime
                            touchTranslate = false
                            tvCNText.visibility = View.GONE
                            tvText.visibility = View.VISIBLE

                            (activity as StoryPlayActivity).apply {
                                // The host must be a StoryPlayActivity, or the cast throws.
                                // Releasing the icon turns the page only if the audio has already
                                // completed or failed; otherwise the page stays open.
                                if(this.mPlayState == MediaPlayerManager.State.COMPLETE || this.mPlayState == MediaPlayerManager.State.ERROR){
                                    //音频已播放完成或出错，进入下一页
                                    LiveEventBus2.get().with("next_page", Boolean::class.java)
                                        .postValue(true)
                                }
                            }

                        }

                    }

                    // Returning true consumes ACTION_DOWN, so this listener also receives the
                    // matching UP or CANCEL.
                    return true;
                }
            })

        }

    }

    private fun saveLinkStudyReportWithQuestion(){
        data?.apply {
            // Sends this page's elapsed time and cumulative translate time; the remaining fields
            // are fixed zeros and empty values.
            DalvaLorManager.saveLinkStudyReportWithQuestion(DalvaLorUploadLinkDataBean.Question(
                courseStudyExercisesDetailId,0,0,timingUtil.getTimingTime(),0,"","",null,exercisesType,
                translationTime = touchTranslateTotalTime))
        }
    }

    // Timing stops before the report so the saved time covers the visit up to this pause. Removing
    // callbacks cancels a pending delayed audio start or end-page turn.
    override fun onPause() {
        super.onPause()
        timingUtil.pauseTiming()
        saveLinkStudyReportWithQuestion()
        mediaPlayer?.pause()
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        timingUtil.startTiming()

        when(storyType){
            //绘本页
            5->{
                // The audio is set and then started 500 ms later, unless the activity's
                // mIsClickPause flag is set.
                if (!TextUtils.isEmpty(audioUrl) && FileUtils.getHippoFileOrLog(courseDetailId,audioUrl) != null) {
                    val file = FileUtils.getHippoFileOrLog(courseDetailId,audioUrl)
                    file?.apply {
                        mediaPlayer?.setFiles(this)
                    }
                    (activity as StoryPlayActivity).apply {
                        if(!this.mIsClickPause){
                            handler?.postDelayed(Runnable { mediaPlayer?.start() }, 500)
                        }
                    }

                } else {
                    //没有绘本音频，直接到下一页
                    LiveEventBus2.get().with("next_page", Boolean::class.java)
                        .postValue(true)
                    // With no URL or no local file, the page advances at once and the gap is
                    // logged.
                    ErrorLogUtil.saveErrorLog(4,40011,"story绘本音频为空","courseDetailId" + courseDetailId + " , sectionId" + DalvaLorManager.currentLinkData.id,courseDetailId = courseDetailId)
                }
            }

            //结尾页
            10->{
                // After one second the end sound plays and the next page is requested. A pause
                // within that second cancels both steps.
                handler?.postDelayed(Runnable {
                    AudioEffectPlayer.playTheEnd()
                    //播放下一页
                    LiveEventBus2.get().with("next_page", Boolean::class.java).postValue(true)
                }, 1000)

            }
        }

    }

    // Shared with the host. The delayed runnables posted here are cleared with every callback and
    // message on it in onPause.
    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    fun setMediaPlayerManager(mediaPlayerManager: MediaPlayerManager) {
        mediaPlayer = mediaPlayerManager
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
