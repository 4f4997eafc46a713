/*
 * Places the guide arrow image once layout has measured tvMyCourse, aligning it to the parent's
 * bottom right so its right edge lines up with the text view. It then unregisters itself so the
 * placement runs only once.
 */
package com.melledor.common.dialog

import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.utils2.ScreenUtils

class GuideLayoutListener(
    private val tvMyCourse: TextView,
    private val ivGuide: ImageView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // 获取tvMyCourse在屏幕上的位置信息
        val location = IntArray(2)
        tvMyCourse.getLocationOnScreen(location)
        // 将箭头对齐到父布局的右下角
        val layoutParams = ivGuide.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        //设置 距离右侧的Margin
        val screenWidth = ScreenUtils.screenWidth
        // Right margin is the gap from tvMyCourse's right edge to the screen edge, less 44dp: with
        // a 1080px screen, x 800, width 100 and 44dp as 132px, the margin is 48px.
        layoutParams.setMargins(0, 0, (screenWidth - (location[0] + tvMyCourse.width) - ScreenUtils.dp2px(44f)), 0)
        ivGuide.layoutParams = layoutParams
        // 移除ViewTreeObserver，避免重复调用onGlobalLayout
        tvMyCourse.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
