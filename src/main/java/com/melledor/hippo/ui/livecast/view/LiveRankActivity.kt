/*
 * Shows a live room's candy-gift ranking: initData reads the room, task, class and course ids from
 * the launching intent, shows a loading animation and, after a random delay, asks LiveRankVM for
 * the list. The rankResult observer set in startObserver fills the adapter and the viewer's own
 * row, then swaps the loading layout for the content. onError does the same swap, so the screen
 * leaves the loading state on either path. The report button passes the ids to LiveReportActivity
 * and closes this screen.
 */
package com.melledor.hippo.ui.livecast.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.net.ApiException
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import app.utils2.DateUtils
import app.utils2.ImageLoader
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.entity.LivePresentBean
import com.melledor.common.network.BaseResult
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.adapter.LiveRankAdapter
import com.melledor.hippo.ui.livecast.viewmodel.LiveRankVM
import kotlinx.android.synthetic.main.activity_live_rank.*
import java.util.Random

class LiveRankActivity : ACZBaseVMActivity<LiveRankVM>() {
    private var mRoomId: Int = 0
    private var mTaskId: Int = 0
    private var mClassSchId: Int = 0
    private var mClassCampId: Int = 0
    private var mCourseDetailId: Int = 0
    private var isTest = false
    /**
     * Fixed at 1 here and sent as the isLive request parameter.
     */
    private var isLive = 1
    private lateinit var mAdapter: LiveRankAdapter

    override fun provideViewModel(): Class<LiveRankVM> = LiveRankVM::class.java

    override fun bindLayout(): Int = R.layout.activity_live_rank

    override fun initView() {
        immersiveStatus()
        tbTitleBar.setTitle("送糖果排行榜")
        tbTitleBar.setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                onBackPressed()
            }
        })
        tvReport.setOnClickListener {
            UmengAnalytics.trackEvent(this@LiveRankActivity, "btn_tv_report")
            val intent = Intent(this@LiveRankActivity, LiveReportActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "class_room_id" to mRoomId,
                    "class_sch_id" to mClassSchId,
                    "class_camp_id" to mClassCampId,
                    "course_detail_Id" to mCourseDetailId,
                    "class_is_test" to isTest
                )
            )
            // A negative request code means no result is delivered back, so this acts like
            // startActivity; finish then removes the ranking from the back stack.
            startActivityForResult(intent, -1)
            finish()
        }
        mAdapter = LiveRankAdapter(mContext)
        val footerView =
            LayoutInflater.from(mContext).inflate(R.layout.live_rank_footer, null)
        // The footer is inflated without a parent and appended by the adapter after the ranking
        // rows.
        mAdapter.addFooterView(footerView)
        rvRankList.layoutManager = LinearLayoutManager(mContext)
        rvRankList.adapter = mAdapter
        rvRankList.setHasFixedSize(true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        UmengAnalytics.trackEvent(this@LiveRankActivity, "btn_back_ranking")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the animation in case the screen is left while the delayed request or the loading
        // view is still pending.
        loading_anim.stopAnimation(true)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.rankResult.observe(this, Observer {
            refreshUI(it)
            // Runs after refreshUI even when the data is null, so the loading view is hidden on
            // any response.
            loading_anim.stopAnimation(true)
            llLoading.visibility = View.GONE
            clContainer.visibility = View.VISIBLE
        })
    }

    override fun initData() {
        mRoomId = intent.getIntExtra("class_room_id", 0)
        mTaskId = intent.getIntExtra("class_task_id", 0)
        mClassSchId = intent.getIntExtra("class_sch_id", 0)
        mClassCampId = intent.getIntExtra("class_camp_id", 0)
        mCourseDetailId = intent.getIntExtra("course_detail_Id", 0)
        isTest = intent.getBooleanExtra("class_is_test", false)
        llLoading.visibility = View.VISIBLE
        loading_anim.startAnimation()
        clContainer.visibility = View.GONE

        //随机延迟 1~4 秒后请求排行榜
        val delayMillis = 1000L
        // nextInt(3000) yields 0 to 2999, so the delay spans 1000 to 3999 ms; for example, a draw
        // of 2500 gives 3500 ms.
        val delaySecond = Random().nextInt(3000) + delayMillis
        clContainer.postDelayed({
            val map = mutableMapOf<String?, Any>()
            map["classSchId"] = mClassSchId
            map["classCampId"] = mClassCampId
            map["courseDetailId"] = mCourseDetailId
            map["isLive"] = isLive
            map["roomId"] = mRoomId
            map["taskId"] = mTaskId
            // The room id is passed both as its own argument and inside the parameter map.
            mViewModel.requestRankList(mRoomId, map)
        }, delaySecond.toLong())
    }

    private fun refreshUI(result: BaseResult<LivePresentBean?>) {
        // A null payload leaves the list and the viewer's row unchanged.
        result.data?.let { data ->
            mAdapter.setDataList(result.currentTimestamp, data.rankList)
            val selfBean = data.self
            // Ranks 1 to 3 get a medal background; any other rank gets a transparent background
            // and a text label.
            when (selfBean.rank) {
                1 -> tvMyRank.setBackgroundResource(R.drawable.live_rank_gold)
                2 -> tvMyRank.setBackgroundResource(R.drawable.live_rank_silver)
                3 -> tvMyRank.setBackgroundResource(R.drawable.live_rank_bronze)
                else -> {
                    tvMyRank.setBackgroundResource(R.drawable.transparent)
                    // For example, rank 12 shows "12", while 999 or higher shows "--".
                    if (selfBean.rank < 999) {
                        tvMyRank.text = selfBean.rank.toString()
                    } else {
                        tvMyRank.text = ("--")
                    }
                }
            }
            tvMyName.text = selfBean.userInfo.enName
            // The age text is derived from the response's currentTimestamp and the stored birth
            // date.
            tvMyAge.text = DateUtils.getAgeDescription(result.currentTimestamp, selfBean.userInfo.birDate)
            tvMyFlowers.text = selfBean.presentCnt.toString()
            ImageLoader.loadUrl(this, msvMyAvatar, selfBean.userInfo.portrait)
            tvTchFlowers.text = data.totalPresentCnt.toString()
        }
    }

    override fun onError(e: Exception) {
        super.onError(e)
        loading_anim.stopAnimation(true)
        llLoading.visibility = View.GONE
        clContainer.visibility = View.VISIBLE
        if (e is ApiException) {
            // Only this one API error code shows an icon toast with the server message; other
            // errors just end the loading state.
            if (e.errorCode == 80020018) {
                ToastUtil.showIconToast(e.errorMessage)
            }
        }
    }
}
