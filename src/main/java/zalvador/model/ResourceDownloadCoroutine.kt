/*
 * Batch-downloads a list of URLs into one folder through DownloadUtils.downloadFiles and passes
 * the constructor callbacks straight through. The only change is that the completed files are
 * turned into path strings before they reach onRecord. The scope argument is not used by the call.
 */
package zalvador.model

import app.download.DownloadUtils
import kotlinx.coroutines.CoroutineScope

class ResourceDownloadCoroutine(
    /* 下载资源存储的地址 */
    private val savePath: String,
    /* 需要下载的资源URL */
    private val urls: List<String>,

    private val onSuccess: suspend () -> Unit,

    private val onProgress: suspend (progress: Int) -> Unit,

    private val onRecord: suspend (downloaded: List<String>) -> Unit,

    private val onError: suspend (e: Exception) -> Unit
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // 批量下载资源
        DownloadUtils.downloadFiles(
            savePath, urls,
            startBlock = onSuccess,
            progressUpdateBlock = onProgress,
            completeBlock = { files -> onRecord(files.map { it.path }) },
            errorBlock = onError)
    }

}
