/*
 * Feeds a RecyclerView with MissionListBean lessons followed by one slogan footer row, and picks
 * one of three holders for each row. MissionHolder binds ordinary lessons, purchase or renewal
 * prompts and study-guide entries. LiveHolder binds live lessons and rebuilds its text on every
 * CountDownView tick through getLiveTime. Both holders read the adapter-wide timeStamp, so setTime
 * should be called before data is bound. Clicks go to the OnItemClickListener; unlocked lessons
 * also start an activity, while locked lessons report a date label built from the lesson or live
 * time.
 */
package com.melledor.hippo.ui.mycourse.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.UserSession
import app.utils2.DateUtils
import app.utils2.ImageLoader
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.melledor.common.entity.LiveInfoBean
import com.melledor.common.entity.MissionListBean
import com.melledor.common.widget.CountDownView
import com.melledor.common.widget.StarBar
import com.melledor.common.widget.TextViewUnderLine
import com.melledor.hippo.R
import com.melledor.hippo.ui.h5.view.WebActivity
import com.melledor.hippo.ui.livecast.view.LiveCoverActivity
import com.melledor.hippo.ui.livecast.view.LiveReportActivity
import com.melledor.hippo.ui.mycourse.view.DalvaLorActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MissionListAdapter(private val context: Context, private val mListener: OnItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for all lesson rows; the footer has no entry here and sits at index
     * dataList.size.
     */
    private val dataList: ArrayList<MissionListBean> = ArrayList()
    /**
     * Reference time in epoch milliseconds, compared with classDate through DateUtils; it stays 0
     * until setTime is called.
     */
    private var timeStamp: Long = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is reserved for the footer by getItemViewType; TV_LIVE gets the live layout,
        // and every other type falls through to the ordinary mission layout.
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.mission_recycle_footer, parent, false)
            return FooterHolder(view)
        }
        else if (viewType == MissionListBean.TV_LIVE) {
            val view = LayoutInflater.from(context).inflate(R.layout.mission_live_recycle_item, parent, false)
            return LiveHolder(view)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.mission_recycle_item, parent, false)
        return MissionHolder(view)
    }

    override fun getItemCount(): Int {
        // The footer is added only when there is data, so an empty list shows no rows at all;
        // three beans give four rows.
        return if (dataList.size > 0) {
            dataList.size + 1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (dataList.size > 0) {
            // With three beans, position 3 is the footer (type 0), and positions 0 to 2 return
            // each bean's own type.
            if (position == dataList.size) 0 else dataList[position].type
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class decides the binding; the footer never indexes dataList, so the extra
        // position is never read from the list.
        if (holder is MissionHolder) holder.setData(dataList[position])
        if (holder is LiveHolder) holder.setData(dataList[position])
        if (holder is FooterHolder) holder.setData()
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    fun resetData(data: List<MissionListBean>) {
        dataList.clear()
        dataList.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Appends beans after the existing rows; the footer moves to the new end because getItemCount
     * grows with the list.
     */
    fun addData(data: List<MissionListBean>) {
        dataList.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it show only after a
     * later notify call.
     */
    fun getDatas(): ArrayList<MissionListBean> {
        return dataList
    }

    fun clearData() {
        dataList.clear()
        notifyDataSetChanged()
    }

    /**
     * Only stores the value; rows already on screen keep their old text until they are bound
     * again.
     */
    fun setTime(timeStamp: Long) {
        this.timeStamp = timeStamp
    }

    /**
     * Matches by id and copies only clocked, showStar and starCnt into the first matching bean;
     * the whole list is redrawn even when no id matches.
     */
    fun updateItem(bean: MissionListBean) {
        for (tmp in dataList) {
            if (tmp.id == bean.id) {
                tmp.clocked = bean.clocked
                tmp.showStar = bean.showStar
                tmp.starCnt = bean.starCnt
                break
            }
        }
        notifyDataSetChanged()
    }

    inner class FooterHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        private val tvSlogan: TextView = itemView.findViewById(R.id.tvSlogan)

        fun setData() {
            // The slogan is read at bind time, so a changed session slogan shows on the next bind.
            tvSlogan.text = "- " + UserSession.getSlogan() + " -"
        }
    }

    inner class MissionHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val flRoot: FrameLayout = itemView.findViewById(R.id.flRoot)
        private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
        private val flLock: FrameLayout = itemView.findViewById(R.id.flLock)
        private val tvLock: TextView = itemView.findViewById(R.id.tvLock)

        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val tvName: TextViewUnderLine = itemView.findViewById(R.id.tvName)
        private val sbStar: StarBar = itemView.findViewById(R.id.sbStar)
        private val tvProgress: TextView = itemView.findViewById(R.id.tvProgress)
        private val ivClockIn: ImageView = itemView.findViewById(R.id.ivClockIn)

        fun setData(missionListBean: MissionListBean) {
            // The relative date label is computed against the adapter's timeStamp, not the device
            // clock.
            val time = DateUtils.getRelativeDateText(timeStamp, missionListBean.classDate)
            tvTime.text = time
            tvName.text = missionListBean.name
            sbStar.setStarMark(missionListBean.starCnt)
            // INVISIBLE rather than GONE keeps the star bar's space, so the row layout does not
            // shift.
            sbStar.visibility = if (missionListBean.showStar == 1) View.VISIBLE else View.INVISIBLE
            tvProgress.text = missionListBean.lessonInfo
            ImageLoader.loadRoundedUrlWithRadius(context,ivCover,missionListBean.imageUrl, R.drawable.layer_placeholder_mission,10)
            // The lock overlay is shown for any unlock value other than 1.
            if (missionListBean.unlock == 1){
                flLock.visibility = View.GONE
            }else{
                flLock.visibility = View.VISIBLE
            }
            // Types not listed here keep only the common binding above and get no click listener
            // from this method.
            when(missionListBean.type) {
                MissionListBean.NORMAL, MissionListBean.UNIT_TEST-> {
                    ivClockIn.visibility =  if (missionListBean.clocked == 1) View.VISIBLE else View.INVISIBLE
                    if (missionListBean.unlock == 1){
                        // An unlocked lesson notifies the listener first, then opens the lesson
                        // screen with its course detail id and schedule id.
                        flRoot.setDebouncedClickListener{
                            mListener.onLessonClick(missionListBean)
                            val intent = Intent(context,DalvaLorActivity::class.java)
                            intent.putExtra("course_detail_Id",missionListBean.mission.courseDetailId)
                            intent.putExtra("class_sch_id",missionListBean.id)
                            context.startActivity(intent)
                        }
                    }else{
                        // The checks run in order, so a date that is tomorrow takes the first
                        // label even if it also falls in this week.
                        if (DateUtils.isTomorrow(timeStamp,missionListBean.classDate)){
                            tvLock.text = "明日课程"
                            flRoot.setDebouncedClickListener{
                                mListener.onDateClick(missionListBean,"明天")
                            }
                        }else if (DateUtils.isThisWeek(timeStamp,missionListBean.classDate)){
                            tvLock.text = "本周课程"
                            flRoot.setDebouncedClickListener{
                                if (missionListBean.classDate != null) {
                                    // "EE" with the China locale yields the short weekday name of
                                    // classDate, which is passed as the date text.
                                    val time =
                                        SimpleDateFormat("EE", Locale.CHINA).format(Date(missionListBean.classDate!!))
                                    mListener.onDateClick(missionListBean,time)
                                }
                            }
                        }else if (DateUtils.isNextWeek(timeStamp,missionListBean.classDate)){
                            tvLock.text = "下周课程"
                            flRoot.setDebouncedClickListener{
                                if (missionListBean.classDate != null) {
                                    val time =
                                        SimpleDateFormat("EE", Locale.CHINA).format(Date(missionListBean.classDate!!))
                                    // Same weekday text as above, with a prefix marking next week.
                                    mListener.onDateClick(missionListBean,"下$time")
                                }
                            }
                        }else{
                            tvLock.text = "待开课"
                            flRoot.setDebouncedClickListener{
                                if (missionListBean.classDate != null) {
                                    val time =
                                        SimpleDateFormat("MM月dd日", Locale.CHINA).format(Date(missionListBean.classDate!!))
                                    mListener.onDateClick(missionListBean,time)
                                }
                            }
                        }
                    }
                }
                MissionListBean.BUY_SYSTEM, MissionListBean.RENEW-> {
                    // Overrides the relative date text set above; tvLock is set too, but the
                    // overlay's visibility still follows unlock.
                    tvTime.text = "Upcoming"
                    flRoot.setDebouncedClickListener{
                        mListener.onBuyClick(missionListBean)
                    }
                    tvLock.text = "未续费"
                }
                MissionListBean.HOW_STUDY-> {
                    ivClockIn.visibility =  if (missionListBean.clocked == 1) View.VISIBLE else View.INVISIBLE
                    // Study-guide entries are clickable whatever their unlock value and open the
                    // web screen with the mission's h5 URL.
                    flRoot.setDebouncedClickListener{
                        mListener.onLessonClick(missionListBean)
                        val intent = Intent(context,WebActivity::class.java)
                        intent.putExtra("h5_url",missionListBean.mission.h5Url)
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Live rows keep their own clock: currentTimestamp follows CountDownView ticks, so the status
     * text can change while the row stays on screen.
     */
    inner class LiveHolder(itemView: View): RecyclerView.ViewHolder(itemView), CountDownView.OnCountdownListener {
        private val flRoot: FrameLayout = itemView.findViewById(R.id.flRoot)
        private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
        private val flLock: FrameLayout = itemView.findViewById(R.id.flLock)
        private val tvLock: TextView = itemView.findViewById(R.id.tvLock)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvName: TextViewUnderLine = itemView.findViewById(R.id.tvName)
        private val sbStar: StarBar = itemView.findViewById(R.id.sbStar)
        private val tvProgress: TextView = itemView.findViewById(R.id.tvProgress)
        private val cdCountDown: CountDownView = itemView.findViewById(R.id.cdCountDown)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        /**
         * Time of the latest tick; a new holder holds 0 until its first onCountDown, and a
         * recycled one keeps the previous row's value.
         */
        private var currentTimestamp: Long = 0
        /**
         * Set in setData before the countdown starts; a tick arriving before any setData would
         * throw, because refreshUI reads it.
         */
        private lateinit var mMissionBean: MissionListBean

        init {
            cdCountDown.setOnCountdownListener(this)
        }

        override fun onCountDown(curTimestamp: Long) {
            // Each tick rebinds the texts, the lock state and the click listener from the stored
            // bean.
            currentTimestamp = curTimestamp
            refreshUI()
        }

        fun setData(bean: MissionListBean) {
            mMissionBean = bean
            // Starts the countdown from the adapter's timeStamp, so ticks run from that reference
            // time rather than from the device clock.
            cdCountDown.start(timeStamp)
            ImageLoader.loadRoundedUrlWithRadius(context,ivCover,mMissionBean.imageUrl, R.drawable.layer_placeholder_live,14)
            refreshUI()
        }

        private fun refreshUI() {
            val time = getLiveTime(currentTimestamp,mMissionBean.classDate,mMissionBean.mission.liveInfo)
            tvTime.text = time
            // The live style is chosen by comparing the returned text with the live string
            // resource, so getLiveTime must return exactly that resource for a running room.
            if (time == context.getString(R.string.home_mission_live_ing)) {
                tvTime.setTextColor(Color.parseColor("#FF39B921"))
                tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_mission_icon_live,0,0,0)
                tvTime.compoundDrawablePadding = ScreenUtils.dp2px(6f)
            } else {
                tvTime.setTextColor(Color.parseColor("#FF8C8C8C"))
                tvTime.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                tvTime.compoundDrawablePadding = ScreenUtils.dp2px(0f)
            }
            tvName.text = mMissionBean.name
            sbStar.setStarMark(mMissionBean.starCnt)
            sbStar.visibility = if (mMissionBean.showStar == 1) View.VISIBLE else View.INVISIBLE
            tvProgress.text = mMissionBean.lessonInfo
            if (mMissionBean.unlock == 1){
                flLock.visibility = View.GONE
            }else{
                flLock.visibility = View.VISIBLE
            }
            if (mMissionBean.unlock == 1){
                flRoot.setDebouncedClickListener{
                    mListener.onLessonClick(mMissionBean)
                    // With rooms present, the report opens only when the user attended and the
                    // tick time is past the first room's endTime; otherwise the cover screen
                    // opens.
                    if (mMissionBean.mission.liveInfo != null && !mMissionBean.mission.liveInfo!!.liveRooms.isNullOrEmpty()){
                        if (mMissionBean.mission.liveInfo!!.attended == 1 && currentTimestamp > mMissionBean.mission.liveInfo!!.liveRooms!![0].endTime){
                            val intent = Intent(context,LiveReportActivity::class.java)
                            intent.putExtra("class_sch_id",mMissionBean.id)
                            intent.putExtra("class_camp_id",mMissionBean.classCampId)
                            context.startActivity(intent)
                        }else{
                            val intent = Intent(context,LiveCoverActivity::class.java)
                            intent.putExtra("class_sch_id",mMissionBean.id)
                            intent.putExtra("class_camp_id",mMissionBean.classCampId)
                            context.startActivity(intent)
                        }
                    }else if (mMissionBean.mission.liveInfo != null && mMissionBean.mission.liveInfo!!.attended == 1){
                        val intent = Intent(context,LiveReportActivity::class.java)
                        intent.putExtra("class_sch_id",mMissionBean.id)
                        intent.putExtra("class_camp_id",mMissionBean.classCampId)
                        context.startActivity(intent)
                    }else{
                        val intent = Intent(context,LiveCoverActivity::class.java)
                        intent.putExtra("class_sch_id",mMissionBean.id)
                        intent.putExtra("class_camp_id",mMissionBean.classCampId)
                        context.startActivity(intent)
                    }
                }
            }else{
                // Lock labels use the last room's start time, which is null when liveInfo or its
                // rooms are missing.
                val liveTime = mMissionBean.mission.liveInfo?.liveRooms?.lastOrNull()?.startTime
                // Same label order as ordinary rows, but measured against the tick time instead of
                // the adapter's timeStamp.
                if (DateUtils.isTomorrow(currentTimestamp,liveTime)){
                    tvLock.text = "明日课程"
                    flRoot.setDebouncedClickListener{
                        mListener.onDateClick(mMissionBean,"明天")
                    }
                }else if (DateUtils.isThisWeek(currentTimestamp,liveTime)){
                    tvLock.text = "本周课程"
                    flRoot.setDebouncedClickListener{
                        if (liveTime != null) {
                            val time =
                                SimpleDateFormat("EE", Locale.CHINA).format(Date(liveTime))
                            mListener.onDateClick(mMissionBean,time)
                        }
                    }
                }else if (DateUtils.isNextWeek(currentTimestamp,liveTime)){
                    tvLock.text = "下周课程"
                    flRoot.setDebouncedClickListener{
                        if (liveTime != null) {
                            val time =
                                SimpleDateFormat("EE", Locale.CHINA).format(Date(liveTime))
                            mListener.onDateClick(mMissionBean,"下$time")
                        }
                    }
                }else{
                    tvLock.text = "待开课"
                    flRoot.setDebouncedClickListener{
                        if (liveTime != null) {
                            val time =
                                SimpleDateFormat("MM月dd日", Locale.CHINA).format(Date(liveTime))
                            mListener.onDateClick(mMissionBean,time)
                        }
                    }
                }
            }
        }
    }

    // Status text of a live lesson relative to the current time
    private fun getLiveTime(curTimeStamp: Long, classDate: Long?, liveInfo: LiveInfoBean?): String {
        // A missing room list, an empty one or a missing classDate gives the ended text at once,
        // so later steps can assume at least one room.
        val liveRooms = liveInfo?.liveRooms
        if (liveRooms == null || classDate == null || liveRooms.isEmpty()) {
            return context.getString(R.string.home_mission_live_end)
        }
        // Despite its name, this holds the last room's start time, and it is the time every
        // formatted label below shows.
        val liveEndTime = liveRooms.last().startTime
        // The tomorrow check comes before the same-day check and formats the hour and minute in
        // the device's default locale.
        if (DateUtils.isTomorrow(curTimeStamp, classDate)) {
            val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(liveEndTime))
            return context.getString(R.string.home_mission_live_tomorrow, hhmm )
        }
        if (DateUtils.isSameDay(curTimeStamp, classDate)) {
            // Before the last room's lead window opens, the row shows only today's time; with 600
            // lead seconds and a last start of 20:00, that holds until 19:50.
            if (curTimeStamp < liveEndTime - UserSession.getLiveLeadSeconds() * 1000) {
                val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(liveEndTime))
                return context.getString(R.string.home_mission_live_today, hhmm)
            }
            // Rooms are scanned in list order, and the first one not yet finished decides the
            // text; a room whose end has passed is skipped.
            for (i in 0 until liveRooms.size) {
                val startTime = liveRooms[i].startTime
                val endTime = liveRooms[i].endTime
                if (curTimeStamp < startTime - UserSession.getLiveLeadSeconds() * 1000) {
                    return context.getString(R.string.home_mission_live_next)
                } else if (curTimeStamp < startTime) {
                    // Splits the time left in the lead window into whole minutes and seconds:
                    // start 10:00:00 and tick 09:55:30 give 270000 ms, or 4 minutes and 30
                    // seconds.
                    val minutes = (liveRooms[i].startTime - curTimeStamp) / 1000 / 60
                    val seconds = (liveRooms[i].startTime - curTimeStamp) / 1000 % 60
                    return context.getString(R.string.home_mission_live_ready, minutes, seconds)
                } else if (curTimeStamp <= endTime) {
                    return context.getString(R.string.home_mission_live_ing)
                }
            }
        }
        // Reached when the date is neither today nor tomorrow, or when every room today has ended;
        // the week checks then pick the label format.
        return if (DateUtils.isThisWeek(curTimeStamp, classDate) && curTimeStamp < classDate) {
            // 本周课程
            SimpleDateFormat("EE HH:mm", Locale.CHINA).format(Date(liveEndTime))
        } else if (DateUtils.isNextWeek(curTimeStamp, classDate)) {
            // 下周课程
            "下" + SimpleDateFormat("EE HH:mm", Locale.CHINA).format(Date(liveEndTime))
        } else if (DateUtils.isAfterNextWeek(curTimeStamp, classDate)) {
            // 待开课
            SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(liveEndTime))
        } else {
            // Any other case, such as a past date, shows the ended text.
            context.getString(R.string.home_mission_live_end)
        }
    }

    /**
     * Callbacks from row clicks; for unlocked rows, onLessonClick fires before the adapter starts
     * its own activity.
     */
    interface OnItemClickListener{
        /**
         * Fired for purchase and renewal rows whatever their unlock value.
         */
        fun onBuyClick(bean: MissionListBean)
        /**
         * Fired for locked rows, with a day text such as tomorrow, a weekday or a month and day.
         */
        fun onDateClick(bean: MissionListBean,date: String)
        fun onLessonClick(bean: MissionListBean)
    }
}
