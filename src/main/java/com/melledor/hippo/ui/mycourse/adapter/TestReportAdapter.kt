/*
 * Fills a unit test report list with two row kinds. Item type 0 draws a radar chart from the
 * report's type names and star counts. Item type 1 shows one skill section with a title, an icon
 * and a nested grid of question results. The nested grid uses TestReportContentAdapter, where
 * single words take one of three columns and word groups span the whole row. Null lists from the
 * report are replaced by empty ones before binding.
 */
package com.melledor.hippo.ui.mycourse.adapter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.UnitTestReportBean
import com.melledor.common.widget.RadarView
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R

class TestReportAdapter : BaseMultiItemQuickAdapter<UnitTestReportBean.ChapterReport, BaseViewHolder>(mutableListOf()) {

    init {
        addItemType(0, R.layout.item_test_report_radar)
        addItemType(1, R.layout.item_test_report_normal)
    }

    override fun convert(helper: BaseViewHolder, item: UnitTestReportBean.ChapterReport?) {
        if (item == null) {
            return
        }
        when (helper.itemViewType) {
            0 -> {
                helper.getView<RadarView>(R.id.rvRadar).let {
                    it.setTextArray(item.radarTypeList ?: emptyList())
                    it.setProgressList(item.radarStarCntList ?: emptyList())
                }
            }
            1 -> {
                // Types 1 to 4 map to listening, speaking, reading and writing; any other type
                // leaves the title and icon views as they were at their last bind.
                when (item.type) {
                    1 -> {
                        helper.setText(R.id.tvTitle, "听力")
                            .setImageResource(R.id.ivIcon, R.drawable.unit_test_listen)
                    }
                    2 -> {
                        helper.setText(R.id.tvTitle, "口语")
                            .setImageResource(R.id.ivIcon, R.drawable.unit_test_speaking)
                    }
                    3 -> {
                        helper.setText(R.id.tvTitle, "阅读")
                            .setImageResource(R.id.ivIcon, R.drawable.unit_test_read)
                    }
                    4 -> {
                        helper.setText(R.id.tvTitle, "写作")
                            .setImageResource(R.id.ivIcon, R.drawable.unit_test_write)
                    }
                }
                val rvContent: RecyclerView = helper.getView(R.id.rvContent)
                val contentAdapter = TestReportContentAdapter(item.questionReports ?: emptyList())
                rvContent.layoutManager =
                    object : GridLayoutManager(mContext, 3) {
                        override fun canScrollVertically(): Boolean {
                            return false
                        }
                    }
                contentAdapter.setSpanSizeLookup { gridLayoutManager, position ->
                    val itemT = contentAdapter.getItem(position)
                    // A word group (item type 2) fills all 3 spans and any other item takes 1. For
                    // word, word, group, word, the two words share a row, the group takes the next
                    // row alone and the last word starts a new row.
                    if (itemT != null && itemT.itemType == 2) {
                        3
                    } else {
                        1
                    }
                }
                rvContent.adapter = contentAdapter
            }
        }
    }

    class TestReportContentAdapter(data: List<UnitTestReportBean.ChapterReport.QuestionReport>) :
        BaseMultiItemQuickAdapter<UnitTestReportBean.ChapterReport.QuestionReport, BaseViewHolder>(data) {

        init {
            addItemType(1, R.layout.item_test_report_normal_word)
            addItemType(2, R.layout.item_test_report_normal_word_group)
        }

        override fun convert(
            helper: BaseViewHolder,
            questionReport: UnitTestReportBean.ChapterReport.QuestionReport?
        ) {
            if (questionReport == null) {
                return
            }
            // Both the single word and word group layouts must contain tvWord and starBar, since
            // every item binds its text and star count the same way.
            helper.setText(R.id.tvWord, questionReport.text)
                .getView<StarBar>(R.id.starBar).setStarMark(questionReport.starCnt)
        }

    }
}
