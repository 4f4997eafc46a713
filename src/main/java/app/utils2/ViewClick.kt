/*
 * Adds debounced click handling to any View. The delay and the last accepted click time are stored
 * as tags on the view itself, so each view keeps its own state. setDebouncedClickListener stores
 * the delay, then installs a listener that passes the click to the block only when
 * checkAndRecordClick accepts it.
 */
package app.utils2

import android.view.View
import com.melledor.hippo.R

/**
 * View 防抖类扩展
 */
/**
 * 记录最后一次点击的时间
 */
private fun View.setClickLastTime(time: Long){
    this.setTag(R.id.ViewLastClickTimeKey,time)
}
/**
 * 获取延迟点击的时间
 */
private fun View.getClickDelayTime(): Long {
    // With no tag the delay is -1, so every click passes.
    return  if(this.getTag(R.id.ViewClickDelayTimeKey)!= null) this.getTag(R.id.ViewClickDelayTimeKey) as Long else -1

}
/**
 * 获取上一次点击的时间
 */
private fun View.getClickLastTime(): Long {
    // With no tag the last time is 0, so the first click passes.
    return  if(this.getTag(R.id.ViewLastClickTimeKey)!= null) this.getTag(R.id.ViewLastClickTimeKey) as Long else 0

}
/**
 * 记录延迟点击的时间
 * @param clickDelayTime 记录延迟点击时间
 */
private fun View.setClickDelayTime(clickDelayTime: Long){
    this.setTag(R.id.ViewClickDelayTimeKey,clickDelayTime)
}

/**
 * 检测 又记录点击的时间
 * @return 返回true 可以点击
 *         返回false 不可以点击
 */
private  fun View.checkAndRecordClick(): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    // Rejected clicks leave the last time unchanged. With delay 500 and last 1000, a click at 1300
    // is rejected and one at 1500 is accepted and recorded. A clock earlier than the last time
    // also counts as valid.
    val isValidClick = currentTimeMillis < this.getClickLastTime() || currentTimeMillis - this.getClickLastTime() >= this.getClickDelayTime()
    if (isValidClick) {
        setClickLastTime(currentTimeMillis)
    }
    return isValidClick
}


/**
 * 设置防抖的点击事件
 * @param ClickDelayTime: 点击事件的频率
 * @param block 点击事件的方法体
 * 在kotlin 中这种用法是java中的匿名函数
 */
fun <T : View> T.setDebouncedClickListener(ClickDelayTime: Long = 500L, block: (T) -> Unit) {
    setClickDelayTime(ClickDelayTime)
    setOnClickListener {
        // The block receives this view typed as T.
        if (checkAndRecordClick()) block(this)
    }
}
