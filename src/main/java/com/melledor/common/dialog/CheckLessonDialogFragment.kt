/*
 * Shows a fixed-size dialog that reports which resource URLs failed to download and lets the user
 * copy that report. newInstance puts three URL lists into the arguments bundle, and initView reads
 * them back, using an empty list for any that is missing. Only when failures exist does initView
 * build a numbered report into content and show it. The copy button later reads content, copies
 * it, toasts the outcome and closes the dialog.
 */
package com.melledor.common.dialog

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import app.base.common.R
import app.download.ToastUtil
import app.utils2.ClipboardUtil
import app.utils2.ScreenUtils
import com.melledor.mvx.BaseDialogFragment

/**
 * Create instances with newInstance so the URL lists always arrive through the arguments bundle.
 */
class CheckLessonDialogFragment : BaseDialogFragment() {

    //所有的地址
    private lateinit var totalUrls: List<String>

    //下载成功的地址
    private lateinit var downloadSuccessUrls: List<String>

    //下载失败的地址
    private lateinit var downloadFailureUrls: List<String>

    /**
     * Shared between initView and the copy listener, and left unchanged when there are no
     * failures.
     */
    private var content = ""

    override fun bindLayout(): Int {
        return R.layout.dialog_check_lesson
    }

    override fun initView(view: View) {
        setSize(ScreenUtils.dp2px(280f), ScreenUtils.dp2px(414f))

        // A missing bundle or key gives an empty list instead of a crash.
        totalUrls = arguments?.getStringArrayList(
            "totalUrls"
        )?.toList()?: emptyList()

        downloadSuccessUrls = arguments?.getStringArrayList(
            "downloadSuccessUrls"
        )?.toList()?: emptyList()


        downloadFailureUrls = arguments?.getStringArrayList(
            "downloadFailureUrls"
        )?.toList()?: emptyList()
        if (downloadFailureUrls.isNotEmpty()){
            //构造显示内容
            val urlContent = StringBuilder()
            downloadFailureUrls.forEachIndexed { index,
                                                 url ->
                urlContent.append("（${index + 1}）" + url)
                // Separators go only between entries, so the last entry has no trailing "；\n".
                if (index<downloadFailureUrls.size -1){
                    urlContent.append("；\n")
                }
            }
            // The numerator counts failures as given, while the denominator counts distinct total
            // URLs. For example, failures [a, b] and totals [a, a, b, c] give "2/3", followed by
            // "（1）a；" and "（2）b".
            content = StringBuilder()
                .append("无效资源数：")
                .append(downloadFailureUrls.size)
                .append("/")
                //去重
                .append(totalUrls.toSet().toList().size)
                .append("\n无效资源地址：\n")
                .append(urlContent.toString()).toString()

            view.findViewById<TextView>(R.id.tvContent).text =
                content
        }

        view.findViewById<TextView>(R.id.tvCopyAndClose).setOnClickListener {
            // Copies whatever content holds at click time.
            val copyToClipboard = ClipboardUtil.copyToClipboard(content)
            if (copyToClipboard){
                ToastUtil.showIconToast("复制成功")
            }else
            {
                ToastUtil.showIconToast("复制失败")
            }
            // The dialog closes whether or not the copy succeeded.
            dismissDialog()
        }
    }

    companion object {
        fun newInstance(
            totalUrls: ArrayList<String>,
            downloadSuccessUrls: ArrayList<String>,
            downloadFailureUrls: ArrayList<String>
        ): CheckLessonDialogFragment {
            val fragment = CheckLessonDialogFragment()
            // These keys must match the ones initView reads, or those lists come back empty.
            fragment.arguments = bundleOf("totalUrls" to totalUrls,
                "downloadSuccessUrls" to downloadSuccessUrls,
                "downloadFailureUrls" to downloadFailureUrls)
            return fragment
        }
    }
}
