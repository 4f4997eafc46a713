/*
 * Defers a call to the downloader's callback, passing the integer held in the shared ref box at
 * the moment execute runs.
 */
package app.download

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody

private class DownloadFilesBodyCoroutine(
    private val downloader: LessonResourceDownloader,
    private val scope: CoroutineScope,
    private val totalLengthRef: Ref.ObjectRef<Long>,
    private val body: ResponseBody,
    private val file: File,
    private val percentRef: Ref.ObjectRef<Int>,
    private val items: List<Pair<String, String>>,
    private val serverCrc64: Ref.LongRef,
    private val ref: Ref.IntRef,
    private val fileNameRef: Ref.LongRef,
    private val pending: MutableSet<String>,
) {

    suspend fun execute() {
        // The value is read at call time, so any change to the shared IntRef made before execute
        // is seen.
        downloader.callback(ref.element)
    }
}
