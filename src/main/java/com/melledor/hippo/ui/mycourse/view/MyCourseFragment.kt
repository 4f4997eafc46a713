/*
 * initData sends four separate view-model requests. Each answer comes back through its own
 * LiveData observer set up in startObserver, and fills the mission adapter, the notice line, the
 * banner, the course switcher or the schedule adapter. The bought-course list drives the schedule:
 * its first course is shown at once, and a choice in ChangeCoursePopup goes through the same
 * showCourse. The adapter reports card clicks through MissionListAdapter.OnItemClickListener. A
 * lesson click only remembers the card, and onResume later asks for that one card, whose reply
 * replaces just that item.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.download.ToastUtil
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseVMFragment
import com.melledor.common.entity.BoughtCourseBean
import com.melledor.common.entity.MissionListBean
import com.melledor.hippo.R
import com.melledor.hippo.popupwindow.ChangeCoursePopup
import com.melledor.hippo.ui.h5.view.WebActivity
import com.melledor.hippo.ui.mycourse.adapter.ClassScheduleListAdapter
import com.melledor.hippo.ui.mycourse.adapter.MissionListAdapter
import com.melledor.hippo.ui.mycourse.dialog.MissionDialogFragment
import com.melledor.hippo.ui.mycourse.viewmodel.MyCourseViewModel
import com.melledor.hippo.ui.pay.view.PayActivity
import kotlinx.android.synthetic.main.fragment_my_course.*

/**
 * 首页“学习”：公告、banner、学习卡列表，以及所选已购课程的课表（可切换课程）。
 * 从某张学习卡回来时只刷新这一张卡。
 */
class MyCourseFragment : ACZBaseVMFragment<MyCourseViewModel>(), MissionListAdapter.OnItemClickListener {

    // Created in initView because it needs mContext; the mission observers use it, so they must
    // not fire before initView has run.
    private lateinit var mMissionListAdapter: MissionListAdapter
    private val mClassScheduleListAdapter = ClassScheduleListAdapter()
    private var mChangeCoursePopup: ChangeCoursePopup? = null

    /**
     * 最近打开的学习卡，返回本页时刷新它
     */
    private var mOpenedMission: MissionListBean? = null

    override fun bindLayout(): Int = R.layout.fragment_my_course

    override fun provideViewModel(): Class<MyCourseViewModel> = MyCourseViewModel::class.java

    override fun initView(view: View) {
        mMissionListAdapter = MissionListAdapter(mContext, this)
        rvMission.layoutManager = LinearLayoutManager(mContext)
        rvMission.adapter = mMissionListAdapter
        rvSchedule.layoutManager = LinearLayoutManager(mContext)
        rvSchedule.adapter = mClassScheduleListAdapter

        mChangeCoursePopup = ChangeCoursePopup(mActivity).apply {
            // A course picked in the popup is shown the same way as the first course in the list.
            setOnItemClickListener { showCourse(it) }
        }
        tvChangeCourse.setDebouncedClickListener {
            mChangeCoursePopup?.showPopupWindow(tvChangeCourse)
        }
    }

    override fun initData() {
        mViewModel.getNotice()
        mViewModel.getBanner()
        mViewModel.getBoughtCourse()
        // Asks for page 1 with 20 cards; no later page is requested in this screen.
        mViewModel.getMissionList(1, 20)
    }

    override fun onResume() {
        super.onResume()
        mOpenedMission?.let {
            // Asks for a single card by camp id and course detail id; the reply arrives through
            // mMissionCardLiveData.
            mViewModel.getMissionCard(it.classCampId, it.mission.courseDetailId)
            // Cleared after the request so later resumes, such as after the screen turns off, do
            // not fetch the card again.
            mOpenedMission = null
        }
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mMissionListLiveData.observe(this, Observer { result ->
            mMissionListAdapter.setTime(result.currentTimestamp)
            // Replaces the whole list, while the single-card reply below changes one item through
            // updateItem.
            mMissionListAdapter.resetData(result.data)
        })
        mViewModel.mMissionErrorLiveData.observe(this, Observer {
            ToastUtil.showIconToast(getString(R.string.network_disconnected_tip))
        })
        mViewModel.mMissionCardLiveData.observe(this, Observer { mission ->
            mission?.let { mMissionListAdapter.updateItem(it) }
        })
        mViewModel.mNoticeLiveData.observe(this, Observer { result ->
            val notice = result.data.firstOrNull()
            tvNotice.visibility = if (notice == null) View.GONE else View.VISIBLE
            tvNotice.text = notice?.title
        })
        mViewModel.mBannerLiveData.observe(this, Observer { banners ->
            val banner = banners?.firstOrNull()
            ivBanner.visibility = if (banner == null) View.GONE else View.VISIBLE
            if (banner != null) {
                ImageLoader.loadUrl(mContext, ivBanner, banner.picUrl)
                ivBanner.setDebouncedClickListener {
                    startActivity(Intent(mContext, WebActivity::class.java).putExtra("h5_url", banner.jumpUrl))
                }
            }
        })
        mViewModel.mBoughtCourseListLiveData.observe(this, Observer { lessons ->
            mChangeCoursePopup?.setData(lessons)
            // The switch button appears only when there are two or more courses, because with one
            // there is nothing to switch to.
            tvChangeCourse.visibility = if (lessons.size > 1) View.VISIBLE else View.GONE
            // An empty list leaves the course name and schedule as they were.
            lessons.firstOrNull()?.let { showCourse(it) }
        })
        mViewModel.mClassScheduleLiveData.observe(this, Observer { result ->
            mClassScheduleListAdapter.setTimestamp(result.currentTimestamp)
            mClassScheduleListAdapter.setNewData(result.data.weeks)
        })
    }

    /**
     * 显示所选课程及其课表
     */
    private fun showCourse(lesson: BoughtCourseBean.UserLesson) {
        tvCourseName.text = lesson.levelName
        // The schedule arrives later through mClassScheduleLiveData.
        mViewModel.getClassSchedule(lesson.courseId, lesson.level)
    }

    override fun onBuyClick(bean: MissionListBean) {
        // Only the dialog's second button is handled, and it opens PayActivity.
        MissionDialogFragment.newInstance(bean.name, getString(R.string.course_not_bought))
            .setOnViewClick(object : MissionDialogFragment.OnViewClick {
                override fun onClick2() {
                    startActivity(Intent(mContext, PayActivity::class.java))
                }
            })
            .show(childFragmentManager)
    }

    override fun onDateClick(bean: MissionListBean, date: String) {
        ToastUtil.showIconToast(getString(R.string.my_course_date_tip, date))
    }

    override fun onLessonClick(bean: MissionListBean) {
        // Nothing is opened here; the card is remembered so onResume can refresh it.
        mOpenedMission = bean
    }
}
