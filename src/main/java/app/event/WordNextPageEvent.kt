package app.event

/**
 * 翻页控制
 * @param isNextPage 是否翻页
 * @param delayTime 延迟时间
 */
data class WordNextPageEvent(
    val isNextPage: Boolean = true,
    val delayTime: Long = 2000
)
