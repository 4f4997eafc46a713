/*
 * The fragment creates a view model. initData then fires two independent requests through it: one
 * for the home page and one for the student's course status. startObserver reacts to whichever
 * result arrives. The home page result fills the slogan, the first banner and the course list
 * through CourseListAdapter. The status result may show the main activity's new-user guide.
 * Tapping a course either sends tab index 1 over the event bus or opens PayActivity.
 */
package com.melledor.hippo.ui.course.view

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.download.LiveEventBus2
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.base.ACZBaseVMFragment
import com.melledor.common.entity.CoursePageBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.course.dialog.BuyCourseShareDialog
import com.melledor.hippo.ui.course.viewmodel.CourseViewModel
import com.melledor.hippo.ui.h5.view.WebActivity
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.pay.view.PayActivity
import kotlinx.android.synthetic.main.fragment_course.*

/**
 * 首页“课程”：标语、banner 与在售课程。已购买的课程进入“学习”页，未购买的去购买；
 * 右上角分享购课海报。
 */
class CourseFragment : ACZBaseVMFragment<CourseViewModel>() {

    private val mCourseListAdapter = CourseListAdapter()

    override fun bindLayout(): Int = R.layout.fragment_course

    override fun provideViewModel(): Class<CourseViewModel> = CourseViewModel::class.java

    override fun initView(view: View) {
        rvCourse.layoutManager = LinearLayoutManager(mContext)
        rvCourse.adapter = mCourseListAdapter
        mCourseListAdapter.setOnItemClickListener { _, _, position ->
            val course = mCourseListAdapter.getItem(position) ?: return@setOnItemClickListener
            if (course.bought == 1) {
                // Index 1 is posted on the "change_main_tab" channel, and whoever listens there
                // switches the main tab. Any bought value other than 1 counts as not bought.
                LiveEventBus2.get().with("change_main_tab", Int::class.java).postValue(1)
            } else {
                startActivity(Intent(mContext, PayActivity::class.java))
            }
        }
        tvShare.setDebouncedClickListener {
            // Showing the dialog with childFragmentManager ties it to this fragment rather than to
            // the activity.
            BuyCourseShareDialog.initDialog().show(childFragmentManager)
        }
    }

    override fun initData() {
        // The two requests are not ordered, so either observer below may run first.
        mViewModel.getCoursePage()
        mViewModel.getCourseStatus()
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mCourseMutableLiveData.observe(this, Observer { page ->
            tvSlogan.text = page.slogan
            // Only the first banner is shown. An empty list hides the banner view.
            val banner = page.bannerList.firstOrNull()
            ivBanner.visibility = if (banner == null) View.GONE else View.VISIBLE
            if (banner != null) {
                ImageLoader.loadUrl(mContext, ivBanner, banner.picUrl)
                // The click listener is replaced on every page update, so the tap always opens the
                // latest banner's jumpUrl.
                ivBanner.setDebouncedClickListener {
                    startActivity(Intent(mContext, WebActivity::class.java).putExtra("h5_url", banner.jumpUrl))
                }
            }
            // setNewData replaces the whole list, so courses from earlier updates do not stay.
            mCourseListAdapter.setNewData(page.courses)
        })
        // A student who has bought a course but not started it is shown the way to the study tab.
        mViewModel.mCourseStatusMutableLiveData.observe(this, Observer { status ->
            if (status.status == 1) {
                (mActivity as? MainActivity)?.showNewGuide()
            }
        })
    }

    inner class CourseListAdapter : BaseQuickAdapter<CoursePageBean.Course, BaseViewHolder>(R.layout.item_course) {
        override fun convert(helper: BaseViewHolder, item: CoursePageBean.Course?) {
            // A null item leaves the row as it is.
            item ?: return
            helper.setText(R.id.tvCourseName, item.name)
                .setText(R.id.tvCourseLevel, item.levelName)
                .setText(R.id.tvCourseState, mContext.getString(if (item.bought == 1) R.string.course_bought else R.string.course_not_bought))
            ImageLoader.loadUrl(mContext, helper.getView(R.id.ivCourseCover), item.coverImage)
        }
    }
}
