/*
 * Downloads files over HTTP on the IO dispatcher through one shared, lazily built OkHttp client
 * and reports back through suspend callbacks. downloadFile wraps its single URL in a list for
 * downloadFiles. downloadFiles fetches the URLs one after another, writes each under savePath and
 * reports progress by the count of finished files. downloadLessonResource passes its arguments to
 * a new LessonResourceDownloader on the IO dispatcher.
 */
package app.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

object DownloadUtils {
    /**
     * 下载单个文件
     */
    suspend fun downloadFile(
        savePath: String,
        url: String,
        startBlock: suspend () -> Unit = {},
        progressUpdateBlock: suspend (Int) -> Unit = {},
        completeBlock: suspend (File) -> Unit = {},
        errorBlock: suspend (Exception) -> Unit = {}
    ) {
        // On success the list holds exactly one file, so first() cannot fail.
        downloadFiles(
            savePath,
            listOf(url),
            startBlock,
            progressUpdateBlock,
            { files -> completeBlock.invoke(files.first()) },
            errorBlock
        )
    }

    /**
     * 批量下载文件
     */
    suspend fun downloadFiles(
        savePath: String,
        urls: List<String>,
        startBlock: suspend () -> Unit = {},
        progressUpdateBlock: suspend (Int) -> Unit = {},
        completeBlock: suspend (files: List<File>) -> Unit = {},
        errorBlock: suspend (Exception) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            // This runs outside the try, so an exception from startBlock reaches the caller
            // instead of errorBlock.
            startBlock.invoke()
            try {
                // 保存下载文件的列表
                val downloadedFiles = mutableListOf<File>()
                // The first failure aborts the remaining URLs and skips completeBlock, and files
                // already written stay on disk. An empty list skips the loop and completes with no
                // files.
                urls.forEachIndexed { index, url ->
                    val response = client.newCall(Request.Builder().url(url).build()).execute()
                    response.use {
                        if (!it.isSuccessful) {
                            throw IOException("Unexpected response: ${it.code()}")
                        }
                        val body = it.body() ?: throw IOException("Empty response body")
                        // 文件名取链接的最后一段
                        val downloadedFile = File(savePath, url.substringAfterLast('/'))
                        downloadedFile.parentFile?.mkdirs()
                        body.byteStream().use { input ->
                            downloadedFile.outputStream().use { output -> input.copyTo(output) }
                        }
                        downloadedFiles.add(downloadedFile)
                    }
                    // 按已完成的文件数计算进度
                    progressUpdateBlock.invoke((index + 1) * 100 / urls.size)
                }
                completeBlock.invoke(downloadedFiles)
            } catch (exception: Exception) {
                errorBlock.invoke(exception)
            }
        }
    }

    /**
     * This is built once with default settings and is shared by every download.
     */
    val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.build()
    }

    /**
     * 下载课件资源包(CRC校验)
     */
    suspend fun downloadLessonResource(
        savePath: String,
        urls: List<String>,
        startBlock: suspend () -> Unit = {},
        progressUpdateBlock: suspend (Int) -> Unit = {},
        completeBlock: (suspend (successUrls: List<String>, failureUrls: List<String>) -> Unit)? = null,
        errorBlock: (suspend (Exception) -> Unit)? = null,
        crcCheckFailureBlock: ((String) -> Unit)? = null
    ) {
        withContext(Dispatchers.IO) {
            LessonResourceDownloader(
                urls,
                savePath,
                startBlock,
                errorBlock,
                crcCheckFailureBlock,
                progressUpdateBlock,
                completeBlock
            ).download()
        }
    }
}
