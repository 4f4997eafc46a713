/*
 * Downloads a single teacher-comment audio file into a fixed teacher-comments folder under the
 * app's audio directory. The constructor callbacks are handed straight to
 * DownloadUtils.downloadFile, and the downloaded File reaches onRecord unchanged.
 */
package zalvador.model

import app.constant.PathConst
import app.download.DownloadUtils
import kotlinx.coroutines.CoroutineScope
import java.io.File

class TeacherCommentsDownloadCoroutine(
    /** 老师评论语音文件的下载链接 */
    private val url: String,
    private val onSuccess: suspend () -> Unit,
    private val onProgress: suspend (progress: Int) -> Unit,
    private val onRecord: suspend (file: File) -> Unit,
    private val onError: suspend (e: Exception) -> Unit

) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Every teacher comment shares this one folder, whatever the URL.
        val savePath = PathConst.audioDir + "/teacher-comments"
        // 下载老师评论音频资源
        DownloadUtils.downloadFile(
            savePath,
            url,
            startBlock = onSuccess,
            progressUpdateBlock = onProgress,
            completeBlock = onRecord,
            errorBlock = onError
        )
    }

}
