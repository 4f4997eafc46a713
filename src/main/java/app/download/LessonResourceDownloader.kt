/*
 * Downloads a list of URLs one after another into a save directory. Each body is streamed through
 * a CRC64 checksum and compared with the storage hash header when that header is present.
 * download() first weighs the URLs for progress, creates the directory and calls onStart on the
 * main dispatcher. It then loops over the URLs, sorting each into a success list or a failure set.
 * Progress and the final lists go to the callbacks on the main dispatcher, while a non-timeout
 * request error calls onFailure and ends the run without onFinished.
 */
package app.download

import app.common.ChecksumInputStream
import app.utils2.deleteFile
import com.melledor.utils.logger.Logger
import com.alibaba.sdk.android.oss.common.utils.CRC64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.SocketTimeoutException

@Suppress("unused")
class LessonResourceDownloader(
    private val urls: List<String>,
    private val savePath: String,
    private val onStart: suspend () -> Unit,
    private val onFailure: (suspend (Exception) -> Unit)?,
    private val onCrcMismatch: ((String) -> Unit)?,
    private val onRetry: (suspend (Int) -> Unit)?,
    private val onFinished: (suspend (List<String>, List<String>) -> Unit)?
) {

    /** Progress callback (the percentage), as DownloadFilesBodyCoroutine calls it. */
    suspend fun callback(percent: Int) {
        onRetry?.invoke(percent)
    }

    suspend fun download() = coroutineScope {
        // Progress weights come only from the file extension: an mp4 counts 5 and anything else
        // counts 1, so [a.mp4, b.png] gives a total of 6.
        var totalLength = 0L
        urls.forEach { url ->
            val type = url.substringAfterLast(".")
            val fileLength = if (type == "mp4") 5 else 1
            totalLength += fileLength
        }
        val file = File(savePath)
        if (!file.exists()) {
            file.mkdirs()
        }
        withContext(Dispatchers.Main) {
            onStart.invoke()
        }
        // 下载完成的 urls
        val successUrls = mutableListOf<String>()
        // 下载失败的 urls
        val downloadFailureUrls = mutableSetOf<String>()
        var currentLength = 0L
        var percent = 0
        var currentIndex = 0
        val maxLoadTimes = 3

        // Stops early once the coroutine is cancelled.
        while (isActive && currentIndex < urls.size) {
            val url = urls[currentIndex]
            Logger.d("downloadUrl ---> $url")
            val request = Request.Builder().url(url).build()
            var response: Response? = null
            try {
                response = DownloadUtils.client.newCall(request).execute()
            } catch (e: Exception) {
                // A timeout gets exactly one more attempt, since maxLoadTimes is always 3. If that
                // attempt fails too, the URL is marked failed and response stays null, so the body
                // step is skipped and the loop moves on. Any other error calls onFailure in the
                // caller's context and returns from download() without calling onFinished.
                when(e){
                    is SocketTimeoutException -> {
                        // 超时后再请求一次
                        if (maxLoadTimes > 0) {
                            response = try {
                                DownloadUtils.client.newCall(request).execute()
                            } catch (retryError: Exception) {
                                downloadFailureUrls += url
                                Logger.d("exception ----> ${retryError.message} , url = $url")
                                null
                            }
                        } else {
                            downloadFailureUrls += url
                            Logger.d("exception ----> ${e.message} , url = $url")
                        }
                    }
                    else -> {
                        downloadFailureUrls += url
                        Logger.d("exception ----> ${e.message} , url = $url")
                        onFailure?.invoke(e)
                        e.printStackTrace()
                        return@coroutineScope
                    }
                }
            }

            val body = response?.body()
            // The file is named after the last path segment, so two URLs ending in the same name
            // write to the same file.
            val fileName = url.substringAfterLast("/")
            val saveFile = File(savePath, fileName)
            // A non-2xx response is recorded as failed and closed, and the takeIf below then skips
            // the body.
            if (response?.isSuccessful == false) {
                downloadFailureUrls += url
                Logger.d("downloadFailed ----> $url , code = ${response?.code()}")
                response?.close()
            }
            body?.takeIf { response?.isSuccessful == true }?.apply {
                val resourceFileHash = response?.header("x-oss-hash-crc64ecma")
                // The header is parsed as a decimal BigInteger and narrowed with toLong(), which
                // keeps the low 64 bits, so unsigned values above Long.MAX_VALUE become negative.
                val resourceFileCRC = resourceFileHash?.let { BigInteger(it).toLong() }
                var checksumInputStream: ChecksumInputStream? = null
                var fos: FileOutputStream? = null
                try {
                    checksumInputStream =
                        ChecksumInputStream(body.byteStream(), CRC64(), body.contentLength())
                    fos = FileOutputStream(saveFile)
                    val type = url.substringAfterLast(".")
                    // 每次读取的字节数
                    val bufferSize = if (type == "mp4") 4096 else 1024
                    val buffers = ByteArray(bufferSize)
                    var length = checksumInputStream?.read(buffers)
                    while ((isActive) && length != -1) {
                        length?.let { fos?.write(buffers, 0, it) }
                        length = checksumInputStream?.read(buffers)
                    }

                    val calculatedCRC = checksumInputStream?.checksumValue
                    // Without the header the file is accepted unchecked. On a mismatch the written
                    // file is deleted and the URL is counted as failed.
                    if (resourceFileCRC != null && resourceFileCRC != calculatedCRC) {
                        onCrcMismatch?.invoke(url)
                        saveFile.deleteFile()
                        downloadFailureUrls.add(url)
                    } else {
                        successUrls.add(url)
                    }

                    // Progress advances for every fetched body, whether its checksum matched or
                    // not. With a total of 6, finishing a.mp4 gives 5*100/6 = 83 by integer
                    // division, then b.png gives 100. Failed requests add no weight, so percent
                    // can end below 100.
                    val newLength =
                        if (type == "mp4") 5 else 1
                    currentLength += newLength
                    val newPercent = (currentLength * 100 / totalLength).toInt()
                    // The callback fires only when the rounded percent actually rises.
                    if (newPercent > percent) {
                        percent = newPercent
                        // 在主线程回调进度
                        withContext(Dispatchers.Main){
                            onRetry?.invoke(percent)
                        }
                    }
                } catch (e: Exception) {
                    // Read or write errors mark the URL failed and report through onFailure, but
                    // the loop continues with the next URL.
                    downloadFailureUrls.add(url)
                    Logger.d("downloadFailed ----> $url")
                    e.printStackTrace()
                    onFailure?.invoke(e)
                } finally {
                    checksumInputStream?.close()
                    fos?.close()
                }
            }
            currentIndex++
        }
        withContext(Dispatchers.Main) {
            // Copies are passed, so the callback receives snapshots, and the failure set holds
            // each URL at most once.
            onFinished?.invoke(successUrls.toList(), downloadFailureUrls.toList())
        }
    }
}
