/*
 * Shows a popup listing the user's bought lessons and reports the one the user taps. Construction
 * sets the content view and then builds the RecyclerView, so the list exists before setData is
 * called. A tap closes the popup first and then hands the chosen lesson to the callback stored by
 * setOnItemClickListener. Until a callback is set, that stored callback is a no-op.
 */
package com.melledor.hippo.popupwindow

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.BoughtCourseBean
import com.melledor.hippo.R
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration
import razerdp.basepopup.BasePopupWindow

/**
 * 切换课程PopupWindow
 */
class ChangeCoursePopup(context: Context) : BasePopupWindow(context){

    private lateinit var mRvCourse:RecyclerView
    private lateinit var mChangeCourseListAdapter: ChangeCourseListAdapter

    /**
     * Defaults to a no-op, so a tap before any listener is set just dismisses the popup.
     */
    private var mOnItemClickListener: ((BoughtCourseBean.UserLesson)->Unit) = { _ -> }

    init {
        // This must run before initRecyclerView, because findViewById there searches this content
        // view.
        setContentView(onCreateContentView())
        initRecyclerView()
    }

    private fun initRecyclerView(){
        mRvCourse = findViewById(R.id.rvCourse)
        mChangeCourseListAdapter = ChangeCourseListAdapter()
        mRvCourse.run {
            layoutManager = LinearLayoutManager(this@ChangeCoursePopup.context)
            addItemDecoration(object : Y_DividerItemDecoration(this@ChangeCoursePopup.context) {
                override fun getDivider(itemPosition: Int): Y_Divider {
                    // Every row except the last gets a bottom line. For example, with 3 items,
                    // positions 0 and 1 get lines and position 2 gets an empty divider.
                    return if (itemPosition == mChangeCourseListAdapter.itemCount - 1) {
                        Y_DividerBuilder().create()
                    } else {
                        Y_DividerBuilder().setBottomSideLine(true, ContextCompat.getColor(this@ChangeCoursePopup.context, R.color.line_divide),1f,0f,0f)
                            .create()
                    }
                }
            })
            adapter = mChangeCourseListAdapter
            // The popup is dismissed before the lookup, so it closes even when getItem returns
            // null for a position outside the list, in which case the callback is skipped.
            mChangeCourseListAdapter.setOnItemClickListener { _, _, position ->
                dismiss()
                mChangeCourseListAdapter.getItem(position)?.let {
                    mOnItemClickListener(it)
                }
            }

        }
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.ppw_change_course)
    }

    /**
     * This replaces the whole list rather than appending to it.
     */
    fun setData(data : List<BoughtCourseBean.UserLesson>){
        mChangeCourseListAdapter.setNewData(data)
    }

    fun setOnItemClickListener(block: (BoughtCourseBean.UserLesson)->Unit){
        mOnItemClickListener = block
    }

    inner class ChangeCourseListAdapter : BaseQuickAdapter<BoughtCourseBean.UserLesson,BaseViewHolder>(R.layout.item_change_course){
        override fun convert(helper: BaseViewHolder, item: BoughtCourseBean.UserLesson?) {
            // A null item or a null levelName leaves the row's text empty.
            helper.setText(R.id.tvCourse,item?.levelName)
        }
    }
}
