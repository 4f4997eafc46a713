/*
 * Binds a list of course weeks, each row titled by unit and week and holding a nested list of that
 * week's tasks. Every bind of a row rebuilds the nested adapter, layout manager, divider and click
 * routing for that week. Type 0 tasks open DalvaLorActivity, and other tasks go through enterLive.
 * enterLive compares the timestamp given to setTimestamp with task dates to pick the live report
 * or the live cover screen, so setTimestamp should be called before rows can be tapped.
 */
package com.melledor.hippo.ui.mycourse.adapter

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.utils2.setDebouncedClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.ClassScheduleListBean
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.view.LiveCoverActivity
import com.melledor.hippo.ui.livecast.view.LiveReportActivity
import com.melledor.hippo.ui.mycourse.view.DalvaLorActivity
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

class ClassScheduleListAdapter : BaseQuickAdapter<ClassScheduleListBean.Week, BaseViewHolder>(R.layout.item_class_schedule_list) {


    /**
     * 当前的时间戳
     */
    private var mCurrentTimestamp: Long = 0

    /**
     * Read only by enterLive. Until this is called the value stays 0, so any task with a positive
     * class date is treated as not yet expired.
     */
    fun setTimestamp(currentTimestamp: Long) {
        mCurrentTimestamp = currentTimestamp
    }

    override fun convert(helper: BaseViewHolder, item: ClassScheduleListBean.Week?) {
        if (item == null) {
            return
        }

        // For unit 3, week 2 the title reads U3-W2.
        helper.setText(R.id.tvTitle, "U${item.unit}-W${item.weekNum}")

        val rvCourse = helper.getView<RecyclerView>(R.id.rvCourse)
        // A fresh inner adapter is built on every bind, so the task list and click routing always
        // match the week now shown in this row.
        val adapter = ClassScheduleListCourseAdapter(item.tasks)
        rvCourse.layoutManager = LinearLayoutManager(mContext)
        rvCourse.adapter = adapter

        // A recycled row still holds the divider of its previous week.
        while (rvCourse.itemDecorationCount > 0) rvCourse.removeItemDecorationAt(0)
        rvCourse.addItemDecoration(object : Y_DividerItemDecoration(mContext) {
            override fun getDivider(itemPosition: Int): Y_Divider {
                val divider: Y_Divider
                // Every task except the last gets a grey bottom line, 1 thick and inset 16 at both
                // ends. With three tasks, positions 0 and 1 get the line and position 2 gets an
                // empty divider, so no line sits under the last row.
                if (itemPosition < item.tasks.size - 1) {
                    divider = Y_DividerBuilder()
                        .setBottomSideLine(
                            true,
                            Color.parseColor("#DBDBDB"),
                            1F,
                            16F,
                            16F
                        )
                        .create()
                } else {
                    divider = Y_DividerBuilder().create()
                }
                return divider
            }
        })

        // Locked tasks, whose unlock is anything other than 1, ignore taps. The inner adapter also
        // forwards StarBar taps to this listener.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (item?.unlock == 1) {
                if (item.type == 0) {
                    // AI
                    val intent = Intent(mContext, DalvaLorActivity::class.java).putExtras(
                        bundleOf(
                            "course_detail_Id" to adapter.getItem(position)?.courseDetailId,
                            "class_sch_id" to adapter.getItem(position)?.classSchId
                        )
                    )
                    mContext.startActivity(intent)
                } else {
                    // 直播
                    enterLive(adapter, position)
                }
            }
        }

    }

    private fun enterLive(
        adapter: ClassScheduleListCourseAdapter,
        position: Int
    ) {
        // A class date already passed, or no live schedule, opens the report. With a schedule, the
        // report opens only when the user attended and the first live room's end time has passed;
        // otherwise the cover opens. A missing room list counts as end time 0, so an attended task
        // with no rooms goes to the report once the timestamp is positive.
        val item = adapter.getItem(position)
        if (item == null) {
            return
        }

        if (mCurrentTimestamp > item.classDate) {
            // 过期
            val intent = Intent(mContext, LiveReportActivity::class.java)
            // Every branch passes the same schedule id and camp id extras; only the target
            // activity differs.
            intent.putExtra("class_sch_id", item.classSchId)
            intent.putExtra("class_camp_id", item.classCampId)
            mContext.startActivity(intent)
            return
        }

        // 未过期
        if (item.liveInfo == null) {
            // 无直播日程
            val intent = Intent(mContext, LiveReportActivity::class.java)
            intent.putExtra("class_sch_id", item.classSchId)
            intent.putExtra("class_camp_id", item.classCampId)
            mContext.startActivity(intent)
        } else {
            // 有直播日程
            if (item.liveInfo!!.attended == 1 && mCurrentTimestamp > (item.liveInfo!!.liveRooms?.firstOrNull()?.endTime ?: 0L)) {
                // 已参加的 && 已缦直播时间
                val intent = Intent(mContext, LiveReportActivity::class.java)
                intent.putExtra("class_sch_id", item.classSchId)
                intent.putExtra("class_camp_id", item.classCampId)
                mContext.startActivity(intent)
            } else {
                // 未参加的 || 未缦直播时间，都进入封面
                val intent = Intent(mContext, LiveCoverActivity::class.java)
                intent.putExtra("class_sch_id", item.classSchId)
                intent.putExtra("class_camp_id", item.classCampId)
                mContext.startActivity(intent)
            }
        }
    }

    /**
     * Each row shows its 1-based position and the English course title. Depending on unlock, it
     * then shows either stars with a selected badge or a hidden star bar with a plain badge and a
     * lock icon.
     */
    inner class ClassScheduleListCourseAdapter(data: List<ClassScheduleListBean.Week.Task>) :
        BaseQuickAdapter<ClassScheduleListBean.Week.Task, BaseViewHolder>(
            R.layout.item_class_schedule_list_course,
            data
        ) {
        override fun convert(helper: BaseViewHolder, item: ClassScheduleListBean.Week.Task?) {
            if (item == null) {
                return
            }
            helper.setText(R.id.tvPosition, (helper.layoutPosition + 1).toString())
                .setText(R.id.tvCourseTitle, item.courseDetail.enName)

            val starBar = helper.getView<StarBar>(R.id.starBar)
            // Forwarding to the item click listener makes a tap on the stars take the same route
            // as a tap on the row. adapterPosition is read at click time, so it reflects the row's
            // current position.
            starBar.setDebouncedClickListener {
                onItemClickListener.onItemClick(this, helper.itemView, helper.adapterPosition)
            }
            if (item.unlock == 1) {
                starBar.visibility = View.VISIBLE
                starBar.setStarMark(item.starCnt)
                helper.setBackgroundRes(
                    R.id.tvPosition,
                    R.drawable.shape_class_schedule_item_num_selected_bg
                )
                helper.setImageResource(R.id.ivRight, R.drawable.ic_more_grey)
            } else {
                helper.setBackgroundRes(
                    R.id.tvPosition,
                    R.drawable.shape_class_schedule_item_num_normal_bg
                )
                // INVISIBLE rather than GONE keeps the star bar's space, so locked and unlocked
                // rows line up.
                starBar.visibility = View.INVISIBLE
                helper.setImageResource(R.id.ivRight, R.drawable.ic_class_schedule_lock_grey)
            }
        }
    }
}
