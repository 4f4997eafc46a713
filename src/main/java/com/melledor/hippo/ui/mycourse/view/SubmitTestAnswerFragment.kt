/*
 * The submit button shows a loading state and starts the upload of the section report. On success,
 * the view model's LiveData clears the loading state and posts NextQuestionEvent(-1) on the
 * "next_question" bus. A failed upload reaches onError, which adds an upload-failure toast after
 * the base handling.
 */
package com.melledor.hippo.ui.mycourse.view

import android.view.View
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMFragment
import app.event.NextQuestionEvent
import app.download.ToastUtil
import app.utils2.setDebouncedClickListener
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.SubmitTestAnswerViewModel

/**
 * 单元测试最后一页：提交答案。上传本环节的答题报告，成功后发出下一题事件，由 TestActivity 打开测试报告。
 */
class SubmitTestAnswerFragment : ACZBaseVMFragment<SubmitTestAnswerViewModel>() {

    override fun provideViewModel(): Class<SubmitTestAnswerViewModel> = SubmitTestAnswerViewModel::class.java

    override fun bindLayout(): Int = R.layout.fragment_submit_test_answer

    override fun initView(view: View) {
        view.findViewById<TextView>(R.id.tvSubmit).setDebouncedClickListener {
            // The loading state is shown before the upload and cleared in the success observer.
            showLoading()
            mViewModel.uploadLinkStudyReport()
        }
    }

    override fun initData() {
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mHasUploadSuccessLiveData.observe(this) {
            dismissLoading()
            //提交成功，进入测试报告
            LiveEventBus.get("next_question", NextQuestionEvent::class.java).post(NextQuestionEvent(-1))
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        ToastUtil.showIconToast(getString(R.string.upload_failure_content))
    }
}
