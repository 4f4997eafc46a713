/*
 * Hosts three bottom tabs (course, my courses, mine) in one container, switching tab fragments by
 * hide and show and playing frame animations on the tab icons. onCreate builds or restores the
 * fragments, then selects the tab named by the "main_fragment_position" extra; onNewIntent and the
 * "change_main_tab" event bus route to the same three click handlers. Those handlers treat the
 * isSelected flags of rlCourse, rlStudy and rlMine as the record of the current tab, and
 * mCurrentFragment as the fragment to hide next. Each tab change also asks the view model for
 * update info, whose observer decides whether an update dialog appears. initData also requests
 * config and coupons, binds the push alias and may prompt the user to enable notifications,
 * limited by a count and a timestamp kept in UserSession.
 */
package com.melledor.hippo.ui.main.view

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import app.config.UserSession
import app.config.push.PushHelper
import app.download.BuglyUtil
import app.download.LiveEventBus2
import app.utils2.DateUtils
import app.utils2.FrameAnimator as FrameAnimation
import app.utils2.ResourceUtil
import com.igexin.sdk.PushManager
import com.melledor.common.ACZApplication
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.dialog.CouponDialogFragment
import com.melledor.common.dialog.NewGuideDialogFragment
import com.melledor.common.entity.UpdateInfo
import com.melledor.hippo.R
import com.melledor.hippo.ui.course.view.CourseFragment
import com.melledor.hippo.ui.main.viewmodel.MainViewModel
import com.melledor.hippo.ui.mine.dialog.UpdateDialogFragment
import com.melledor.hippo.ui.mine.view.MineFragment
import com.melledor.hippo.ui.mycourse.view.MyCourseFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : ACZBaseVMActivity<MainViewModel>() {
    /**
     * 课程动画
     */
    private var frameAnimationCourseChecked: FrameAnimation? = null
    // The checked and unchecked animators of a tab are built on the same ImageView, so their two
    // frame sets take turns on one icon.
    private var frameAnimationCourseUncheck: FrameAnimation? = null

    /**
     * 学习动画
     */
    private var frameAnimationStudyChecked: FrameAnimation? = null
    private var frameAnimationStudyUncheck: FrameAnimation? = null

    /**
     * 我的动画
     */
    private var frameAnimationMineChecked: FrameAnimation? = null
    private var frameAnimationMineUncheck: FrameAnimation? = null

    //update
    var mIsShowUpdateDialog = false
    // Holds the latest update result. For update type 1 with no newer build, mIsShowUpdateDialog
    // keeps whatever value it already had.
    var mUpdateInfo: UpdateInfo? = null
    // Assigned only when an update dialog is actually shown, so reading it before the first
    // qualifying type 1 or type 2 result throws UninitializedPropertyAccessException.
    private lateinit var mUpdateDialog: UpdateDialogFragment

    private var mFragmentPosition = 0

    /**
     * 当前显示的Fragment
     */
    private lateinit var mCurrentFragment: Fragment

    // Kept as nullable fields so that, after recreation, initFragment can reuse the instances the
    // FragmentManager restored and only create the missing ones.
    private var mCourseFragment: CourseFragment? = null
    private var mMyCourseFragment: MyCourseFragment? = null
    private var mMineFragment: MineFragment? = null

    // Each fragment is added under the same string as its mFragments key, which is what lets
    // initFragment find it again with findFragmentByTag.
    private val mCourseFragmentTag = "course_fragment"
    private val mMyCourseFragmentTag = "my_course_fragment"
    private val mMineFragmentTag = "mine_fragment"

    /**
     * 缓存Fragment的
     */
    private var mFragments: MutableMap<String, Fragment> = mutableMapOf()

    override fun bindLayout(): Int = R.layout.activity_main

    override fun provideViewModel(): Class<MainViewModel> = MainViewModel::class.java

    private val mFragmentManager: FragmentManager by lazy {
        supportFragmentManager
    }

    // Read once when the activity instance is constructed, not on each resume.
    private var mIsNeedNewGuide = UserSession.isNeedNewGuide()//是否需要显示新手引导

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragment(savedInstanceState)
        // Switched only once the fragments exist: initData runs inside super.onCreate.
        changeTab(intent.getIntExtra("main_fragment_position", 0))
    }

    // A missing extra defaults to 0, so a new intent without it selects the course tab.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (null != intent) {
            val type = intent.getIntExtra("main_fragment_position", 0)
            changeTab(type)
        }
    }

    // The coin count is refreshed on every resume, but only when the token is non-empty. The
    // crash-report user id is set again each time, so it reflects the current UserSession id.
    override fun onResume() {
        super.onResume()
        if (UserSession.getToken().isNotEmpty()) {
            mViewModel.getCoinCnt()
        }
        BuglyUtil.setUserId(UserSession.getUserId())
    }

    override fun startObserver() {
        super.startObserver()
        //App更新状态
        mViewModel.mUpdateLiveData.observe(this, Observer { updateInfo->
            mUpdateInfo = updateInfo
            // Type 1 is an optional update, type 2 is forced, type 3 only raises the flag, and any
            // other type clears it.
            when {
                //有可选更新
                (updateInfo.updateType == 1) -> {
                    //本地存储的弹窗id
                    val currentVersion = UserSession.getUpdateDialogBuildId()
                    // Example: a stored id of 100 and a new buildId of 105 show the dialog. A
                    // stored id of 105 against 105 shows nothing and leaves the flag unchanged.
                    val newVersion =  updateInfo.versionInfo.buildId
                    if (currentVersion < newVersion) {
                        mIsShowUpdateDialog = true
                        mUpdateDialog = UpdateDialogFragment.create(updateInfo)
                        mUpdateDialog.show(supportFragmentManager)
                    }
                }

                //强制更新
                (updateInfo.updateType == 2) -> {
                    // No build-id check applies here, so the dialog is created and shown for every
                    // type 2 result, including results requested by later tab changes.
                    mIsShowUpdateDialog = true
                    mUpdateDialog = UpdateDialogFragment.create(updateInfo)
                    mUpdateDialog.show(supportFragmentManager)
                }

                (updateInfo.updateType == 3) -> {
                    // Only the flag changes; no dialog is created for this type.
                    mIsShowUpdateDialog = true
                }

                else -> {
                    mIsShowUpdateDialog = false
                }
            }
        })

        // A coupon dialog appears only when the list is non-empty; an empty list shows nothing.
        mViewModel.mCouponLiveData.observe(this, Observer { couponData ->
            if (couponData.coupons.isNotEmpty()) {
                CouponDialogFragment.newInstance(couponData).show(supportFragmentManager)
            }
        })
    }

    /**
     * 切换 Tab
     */
    private fun changeTab(type: Int) {
        // Positions other than 0, 1 and 2 fall through every branch and leave the current tab as
        // it is.
        when(type) {
            0 -> {
                courseTabClick()
            }
            1 -> {
                myCourseTabClick()
            }
            2 -> {
                mineTabClick()
            }
        }
    }

    // All adds, shows and hides below go into one transaction, committed once at the end.
    private fun initFragment(savedInstanceState: Bundle?) {
        val ft = mFragmentManager.beginTransaction()
        //第一次启动APP
        if (savedInstanceState == null) {
            // Only the course fragment is added on a fresh start. The other two are created now
            // but added later by changeFragment, the first time their tab is opened.
            if (null == mCourseFragment) {
                mCourseFragment = CourseFragment()
            }
            if (null == mMyCourseFragment) {
                mMyCourseFragment = MyCourseFragment()
            }
            if (null == mMineFragment) {
                mMineFragment = MineFragment()
            }
            mFragments[mCourseFragmentTag] = mCourseFragment!!
            mFragments[mMyCourseFragmentTag] = mMyCourseFragment!!
            mFragments[mMineFragmentTag] = mMineFragment!!
            mCurrentFragment = mFragments[mCourseFragmentTag]!!
            ft.add(R.id.flContent, mCurrentFragment, mCourseFragmentTag)
        }
        else {
            if (null == mCourseFragment) {
                // After recreation, the FragmentManager may already hold a fragment under this
                // tag. A tab that was never opened has none, so a new instance is made and added
                // on first use.
                val fragment = mFragmentManager.findFragmentByTag(mCourseFragmentTag)
                mCourseFragment = fragment as CourseFragment? ?: CourseFragment()
            }
            if (null == mMyCourseFragment) {
                val fragment = mFragmentManager.findFragmentByTag(mMyCourseFragmentTag)
                mMyCourseFragment = fragment as MyCourseFragment? ?: MyCourseFragment()
            }
            if (null == mMineFragment) {
                val fragment = mFragmentManager.findFragmentByTag(mMineFragmentTag)
                mMineFragment = fragment as MineFragment? ?: MineFragment()
            }

            mFragments.clear()
            mFragments[mCourseFragmentTag] = mCourseFragment!!
            mFragments[mMyCourseFragmentTag] = mMyCourseFragment!!
            mFragments[mMineFragmentTag] = mMineFragment!!

            //处理hidden状态
            for (entry in mFragments.entries) {
                val key = entry.key
                val frag = entry.value
                if (key == mCourseFragmentTag) {
                    if (!frag.isAdded) {
                        ft.add(R.id.flContent, frag, key)
                    } else {
                        ft.show(frag)
                    }
                } else {
                    if (frag.isAdded) {
                        ft.hide(frag)
                    }
                }
            }
            mCurrentFragment = mFragments[mCourseFragmentTag]!!
        }
        ft.commit()
    }

    /**
     * 切换Fragment
     */
    private fun changeFragment(tag: String) {
        // Precondition: tag must be one of the three keys in mFragments, otherwise the !! throws
        // NullPointerException. The current fragment is hidden in the same transaction that adds
        // or shows the target, so only the target stays visible.
        val transaction = mFragmentManager.beginTransaction()
        val fragment = mFragments[tag]
        if (!fragment!!.isAdded) {
            transaction.hide(mCurrentFragment)
                .add(R.id.flContent, mFragments[tag]!!, tag)
        } else {
            transaction.hide(mCurrentFragment).show(mFragments[tag]!!)
        }
        // Updated right away even though commit runs asynchronously; the next switch only reads
        // this field to pick what to hide.
        mCurrentFragment = mFragments[tag]!!

        transaction.commit()
    }

    override fun initView() {
        initBottom()
    }

    override fun initData() {
        // Config and update info are requested for every user; coupons are requested only when the
        // token is non-empty.
        mViewModel.getConfig()
        mViewModel.getUpdateInfo()
        if (UserSession.getToken().isNotEmpty()) {
            mViewModel.getCouponInfo()
        }
        // The push alias is the user id converted to a string.
        PushManager.getInstance().bindAlias(this, UserSession.getUserId().toString())
        // Other screens can switch tabs by posting an Int on "change_main_tab". Values 0 to 2 map
        // as in changeTab, others are ignored, and the observer is tied to this activity's
        // lifecycle.
        LiveEventBus2.get().with("change_main_tab", Int::class.java).observe(this, Observer { integer ->
            when (integer) {
                0 -> {
                    courseTabClick()
                }
                1 -> {
                    myCourseTabClick()
                }
                2 -> {
                    mineTabClick()
                }
            }
        })
        // The prompt runs at most twice: once while the count is 0, and again at count 1 after
        // more than 3 days by DateUtils.getDaysBetween. Example: a first Cancel gives count 1;
        // five days later the check runs again, and a second Cancel gives count 2, which matches
        // neither branch.
        if (UserSession.getNotifyDialogCount() == 0) {
            if(UserSession.getToken().isNotEmpty()) {
                checkNotificationEnable()
            }
        }
        else if (UserSession.getNotifyDialogCount() == 1 && DateUtils.getDaysBetween(UserSession.getNotifyDialogTime(),System.currentTimeMillis())>3){
            if (UserSession.getToken().isNotEmpty()) {
                checkNotificationEnable()
            }
        }
    }

    /**
     * 初始化底部导航条
     * */
    private fun initBottom() {
        // The course tab starts selected, with its icon on the last checked frame,
        // tab_course_check_17 (index 17 of 18).
        rlCourse.isSelected = true
        ivCourse.setImageResource(R.drawable.tab_course_check_17)
        // course
        for(i in 0 until 18) {
            // Frame ids are looked up by name, so index i maps to the drawable ending in _i. Each
            // loop bound must match its IntArray size declared below (18, 5, 18, 5, 16, 5), or the
            // write goes out of range.
            resIdCourseChecked[i] = ResourceUtil.getDrawableId("tab_course_check_$i")
        }
        for(i in 0 until 5) {
            resIdCourseUncheck[i] = ResourceUtil.getDrawableId("tab_course_uncheck_$i")
        }
        // study
        for(i in 0 until 18) {
            resIdStudyChecked[i] = ResourceUtil.getDrawableId("tab_study_check_$i")
        }
        for(i in 0 until 5) {
            resIdStudyUncheck[i] = ResourceUtil.getDrawableId("tab_study_uncheck_$i")
        }
        // mine
        for(i in 0 until 16) {
            resIdMineChecked[i] = ResourceUtil.getDrawableId("tab_mine_check_$i")
        }
        for(i in 0 until 5) {
            resIdMineUncheck[i] = ResourceUtil.getDrawableId("tab_mine_uncheck_$i")
        }

        // course
        frameAnimationCourseChecked = FrameAnimation(ivCourse, resIdCourseChecked, 40)
        frameAnimationCourseUncheck = FrameAnimation(ivCourse, resIdCourseUncheck, 40)

        frameAnimationStudyChecked = FrameAnimation(ivStudy, resIdStudyChecked, 40)
        frameAnimationStudyUncheck = FrameAnimation(ivStudy, resIdStudyUncheck, 40)

        frameAnimationMineChecked = FrameAnimation(ivMine, resIdMineChecked, 40)
        frameAnimationMineUncheck = FrameAnimation(ivMine, resIdMineUncheck, 40)

        // 课程
        rlCourse.setOnClickListener {
            courseTabClick()
        }
        // 学习
        rlStudy.setOnClickListener {
            myCourseTabClick()
        }
        //个人
        rlMine.setOnClickListener {
            mineTabClick()
        }
    }

    /**
     * 课程 Tab 点击
     * */
    private fun courseTabClick() {
        // Clicking the tab that is already selected does nothing, including the update check. For
        // the same reason, changeTab(0) from onCreate is a no-op because initBottom has already
        // selected the course tab.
        if (!rlCourse.isSelected) {
            rlCourse.isSelected = true
            // The other two tabs' checked animators get start and the chosen tab's gets restart.
            // The tab that was selected before is then cleared and its uncheck animation
            // restarted.
            frameAnimationStudyChecked?.start()
            frameAnimationMineChecked?.start()
            frameAnimationCourseChecked?.restart()
            changeFragment(mCourseFragmentTag)
            if (rlStudy.isSelected) {
                rlStudy.isSelected = false
                frameAnimationStudyUncheck?.restart()
            }
            if (rlMine.isSelected) {
                rlMine.isSelected = false
                frameAnimationMineUncheck?.restart()
            }

            // Every real tab change requests update info again, which reruns the update observer
            // above.
            mViewModel.getUpdateInfo()
        }

    }

    /**
     * MyCourse Tab 点击
     * */
    private fun myCourseTabClick() {
        // Same sequence as courseTabClick, with rlStudy as the chosen tab and MyCourseFragment as
        // the target.
        if (!rlStudy.isSelected) {
            rlStudy.isSelected = true
            frameAnimationCourseChecked?.start()
            frameAnimationMineChecked?.start()
            frameAnimationStudyChecked?.restart()
            changeFragment(mMyCourseFragmentTag)
            if (rlCourse.isSelected) {
                rlCourse.isSelected = false
                frameAnimationCourseUncheck?.restart()
            }
            if (rlMine.isSelected) {
                rlMine.isSelected = false
                frameAnimationMineUncheck?.restart()
            }

            mViewModel.getUpdateInfo()
        }

    }

    /**
     * Mine Tab 点击
     * */
    private fun mineTabClick() {
        // Same sequence as courseTabClick, with rlMine as the chosen tab and MineFragment as the
        // target.
        if (!rlMine.isSelected) {
            rlMine.isSelected = true
            frameAnimationCourseChecked?.start()
            frameAnimationStudyChecked?.start()
            frameAnimationMineChecked?.restart()
            changeFragment(mMineFragmentTag)
            if (rlCourse.isSelected) {
                rlCourse.isSelected = false
                frameAnimationCourseUncheck?.restart()
            }
            if (rlStudy.isSelected) {
                rlStudy.isSelected = false
                frameAnimationStudyUncheck?.restart()
            }

            mViewModel.getUpdateInfo()
        }

    }

    /**
     * 课程
     */
    private val resIdCourseChecked = IntArray(18)
    // These arrays are property initializers, so they are filled in at construction, before
    // onCreate, even though they are declared after initBottom.
    private val resIdCourseUncheck =  IntArray(5)

    /**
     * 学习
     */
    private val resIdStudyChecked = IntArray(18)
    private val resIdStudyUncheck = IntArray(5)

    /**
     * 我的
     */
    private val resIdMineChecked = IntArray(16)
    private val resIdMineUncheck = IntArray(5)

    // Two independent checks: app-wide notifications through PushHelper, then, on Android O and
    // later, the channel with id "channelId", where importance 0 is
    // NotificationManager.IMPORTANCE_NONE. Each check that fails shows its own dialog.
    private fun checkNotificationEnable() {
            if(!PushHelper.areNotificationsEnabled2()){
                val title = resources.getString(R.string.push_open_dialog_title)
                val content = resources.getString(R.string.push_open_dialog_content)
                val leftBtnText = resources.getString(R.string.push_open_dialog_cancel)
                val rightBtnText = resources.getString(R.string.push_open_dialog_open)
                val dialog = CommonDialogFragment.newInstance(title,content,leftBtnText,rightBtnText)
                dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
                    override fun leftClick() {
                        // Only Cancel advances the count and timestamp that limit the prompt in
                        // initData. Opening settings changes neither, so the prompt can return on
                        // a later launch if notifications stay off.
                        UserSession.setNotifyDialogCount(UserSession.getNotifyDialogCount() + 1)
                        UserSession.setNotifyDialogTime(System.currentTimeMillis())
                    }

                    override fun rightClick() {
                        val mIntent = Intent()
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        // Targets this app's system details page, identified by a package URI with
                        // no fragment.
                        mIntent.data = Uri.fromParts("package", packageName, null)
                        startActivity(mIntent)
                    }
                })
                dialog.show(supportFragmentManager)
            }

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                val channel =
                    ACZApplication.application.getSystemService(NotificationManager::class.java).getNotificationChannel("channelId")
                if (channel.importance ==0){
                    val title = resources.getString(R.string.push_open_dialog_title)
                    val content = resources.getString(R.string.push_open_dialog_content)
                    val leftBtnText = resources.getString(R.string.push_open_dialog_cancel)
                    val rightBtnText = resources.getString(R.string.push_open_dialog_open)
                    val dialog = CommonDialogFragment.newInstance(title,content,leftBtnText,rightBtnText)
                    dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
                        override fun leftClick() {
                            UserSession.setNotifyDialogCount(UserSession.getNotifyDialogCount() + 1)
                            UserSession.setNotifyDialogTime(System.currentTimeMillis())
                        }

                        override fun rightClick() {
                            // Opens the settings page of that one channel, not the app-wide page.
                            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                            startActivity(intent)
                        }
                    })
                    dialog.show(supportFragmentManager)
                }
            }
    }

    // This runs only once per activity instance, and the false value is also persisted in
    // UserSession. The course tab calls it for a student who has a course but has not started.
    fun showNewGuide() {
        if (!mIsNeedNewGuide) {
            return
        }

        val newGuideDialogFragment = NewGuideDialogFragment.newInstance()
        newGuideDialogFragment.setGravity(Gravity.BOTTOM)
        newGuideDialogFragment.show(supportFragmentManager)
        // The in-memory flag and the stored value are cleared together, after the dialog has been
        // shown.
        mIsNeedNewGuide = false
        UserSession.setNeedNewGuide(false)
    }


}
