/*
 * Queues URLs for download into one directory with okdownload, reporting weighted progress and a
 * final success and failure split. downloadLessonResource binds each URL to a QueueSet, attaches a
 * listener from createDownloadContextListener and starts the tasks one after another. The per-task
 * callback fills lists and counters owned by that single call, and the queue-end callback reads
 * them to decide whether to report completion. setMaxParallelRunningCount changes okdownload's
 * shared dispatcher.
 */
package app.download

import com.melledor.utils.logger.Logger
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadContextListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher
import java.io.File

object OKDownloadUtil {

    /**
     * 设置同时下载任务的最大数量
     */
    fun setMaxParallelRunningCount(maxParallelRunningCount: Int) {
        // This is a static dispatcher setting, so it applies to every okdownload task in the
        // process, not only those started here.
        DownloadDispatcher.setMaxParallelRunningCount(maxParallelRunningCount)
    }

    /**
     * 下载课程资源文件。
     *
     * @param savePath 保存文件的路径。
     * @param urls 课程资源文件的URL列表。
     * @param onStart 下载任务开始时的回调。
     * @param onProgressUpdate 下载进度更新时的回调。
     * @param onDownloadComplete 所有文件的下载任务完成时的回调。
     * @param onTaskError 单个任务遇到错误时的回调。
     * @param isSerial 是否串行下载，默认是 true（当前未被使用）。
     */

    fun downloadLessonResource(
        savePath: String,
        urls: List<String>,
        onStart: (DownloadContext) -> Unit = {},
        onProgressUpdate: (Int) -> Unit = {},
        onDownloadComplete: ((successUrls: List<String>, failureUrls: List<String>) -> Unit)? = null,
        onTaskError: ((Exception) -> Unit)? = null,
        isSerial: Boolean = true
    ) {
        // With no URLs nothing is built and no callback runs, not even onStart or
        // onDownloadComplete.
        if (urls.isEmpty()) return

        // 下载任务的构建器
        val builder = DownloadContext
            .QueueSet()
            .setParentPathFile(File(savePath))
            .setMinIntervalMillisCallbackProcess(300)
            .commit()

        // 成功下载完成的URL列表
        val successUrls = mutableListOf<String>()
        // 下载过程中失败的URL列表
        val failureUrls = mutableListOf<String>()
        // 被取消的URL列表
        val cancelledUrls = mutableListOf<String>()

        var total = 0
        var completed = 0

        // An mp4 weighs 5 and anything else weighs 1, judged by the text after the last dot, so
        // "a.MP4" or "a.mp4?x=1" weighs 1. For a.mp4, b.png and c.json, total is 7.
        urls.forEachIndexed { index, url ->
            total += if (url.substringAfterLast(".") == "mp4") 5 else 1
            builder.bind(url)
                .addTag(1, index)
        }

        val downloadListener = createDownloadContextListener(
            { context: DownloadContext, task: DownloadTask, cause: EndCause, e: Exception?, remainCount: Int ->
                if (cause == EndCause.COMPLETED ||
                    cause == EndCause.FILE_BUSY || cause == EndCause.SAME_TASK_BUSY
                ) {
                    successUrls.add(task.url)
                    completed += if (task.url.substringAfterLast(".") == "mp4") 5 else 1
                    // This uses integer division on the weighted sum. After a.mp4 and b.png, 6 *
                    // 100 / 7 gives 85, and only the last success reaches 100.
                    val progress = completed * 100 / total
                    onProgressUpdate(progress)
                } else if (cause == EndCause.PRE_ALLOCATE_FAILED || cause == EndCause.ERROR) {
                    // A failure is recorded and reported only when okdownload supplies an
                    // exception.
                    e?.let {
                        failureUrls.add(task.url)
                        onTaskError?.invoke(e)
                    }
                } else if (cause == EndCause.CANCELED) {
                    // Canceled URLs never reach onDownloadComplete. If any URL is canceled, the
                    // sum checked at queue end falls short and that callback is skipped.
                    cancelledUrls.add(task.url)
                }

                Logger.d("downloadEnd  --->  ${task.url} , cause = $cause , exception = ${e?.cause} , remainCount = $remainCount")
            },
            { context ->
                if (successUrls.size + failureUrls.size == urls.size) {
                    onDownloadComplete?.invoke(successUrls.toList(), failureUrls.toList())
                }
            }
        )

        val downloadContext = builder.setListener(downloadListener).build()
        // onStart gets the built context before any task runs, so the caller can keep it.
        onStart(downloadContext) // 在下载开始前调用回调
        downloadContext.startOnSerial(null)
    }
}

/**
 * createDownloadContextListener of okdownload's Kotlin extensions (com.liulishuo.okdownload.kotlin),
 * which are not on the build path.
 */
private fun createDownloadContextListener(
    onQueueTaskEnd: (DownloadContext, DownloadTask, EndCause, Exception?, Int) -> Unit,
    onQueueEnd: (DownloadContext) -> Unit
): DownloadContextListener = object : DownloadContextListener {
    override fun taskEnd(context: DownloadContext, task: DownloadTask, cause: EndCause, realCause: Exception?, remainCount: Int) =
        onQueueTaskEnd(context, task, cause, realCause, remainCount)

    override fun queueEnd(context: DownloadContext) = onQueueEnd(context)
}
