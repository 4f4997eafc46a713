package app.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException

private suspend inline fun CoroutineScope.downloadFilesSuspend(
    crossinline prepare:suspend ()->Unit,
    urls: List<String>,
    crossinline onError: suspend (Exception) -> Unit,
    downloadDir: String,
    crossinline onProgress: suspend (percent: Int) -> Unit,
    crossinline onComplete: suspend (List<File>) -> Unit
) {
    prepare()
    var totalLength = 0L
    var currentLength = 0L
    val resBodies = linkedMapOf<String, ResponseBody>()
    for (url in urls) {
        if (!isActive) break
        val request= Request.Builder().url(url).build()
        val response = try {
            DownloadUtils.client.newCall(request).execute()
        } catch (e: Exception) {
            // a timeout is retried once, any other failure ends the download
            if(e is SocketTimeoutException){
                try {
                    DownloadUtils.client.newCall(request).execute()
                } catch (retryError: Exception) {
                    onError(retryError)
                    retryError.printStackTrace()
                    return
                }
            }else {
                onError(e)
                e.printStackTrace()
                return
            }
        }
        // an error status such as 404 ends the download like any other failure
        if (!response.isSuccessful) {
            response.close()
            onError(IOException("HTTP ${response.code()} for $url"))
            return
        }
        val resBody = response.body()
        resBody?.let {
            val key = url.substringAfterLast("/")
            // Files are keyed by the last URL path segment, and only the first response for a name
            // is kept, so a later URL ending in the same name is never written.
            if (!resBodies.containsKey(key)) {
                // a body of unknown length (-1) adds nothing to the total
                totalLength += it.contentLength().coerceAtLeast(0)
                resBodies[key] = it
            }
        }
    }
    val downloadFolder = File(downloadDir)
    if (!downloadFolder.exists()) {
        downloadFolder.mkdirs()
    }
    val pathFiles = arrayListOf<File>()
    var percent = 0
    // Writing starts only after every response is open, so totalLength already covers every body
    // of known length in the batch.
    for (entry in resBodies) {
        // Cancellation ends the loop, but onComplete still receives the files finished so far.
        if (!isActive) break
        val file = File(downloadDir, entry.key)
        val resBody = entry.value
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            inputStream = resBody.byteStream()
            fileOutputStream = FileOutputStream(file)
            val size = resBody.contentLength()
            // Bodies over 10 MB are read in 4 MB chunks, and all others in 4 KB chunks.
            val buff = if (size > 10 * 1024 * 1024) ByteArray(4096 * 1024) else ByteArray(4096)
            var len = inputStream.read(buff)
            while (isActive && len != -1) {
                fileOutputStream.write(buff, 0, len)
                if (size >= 0) currentLength += len
                // Progress counts bytes across all files of known length, so 150 bytes read of
                // 1000 in total gives 15, and onProgress runs on the main dispatcher only when that
                // whole number rises.
                val val2perc = if (totalLength > 0) currentLength * 100 / totalLength else 0L
                if (percent < val2perc) {
                    percent = val2perc.toInt()
                    withContext(Dispatchers.Main) {
                        onProgress(percent)
                    }
                }
                len = inputStream.read(buff)
            }
            // a file cut short by cancellation is not handed on
            if (len == -1) pathFiles.add(file)
        } catch (e: Exception) {
            e.printStackTrace()
            onError(e)
            return
        } finally {
            inputStream?.close()
            fileOutputStream?.close()
        }
    }
    onComplete(pathFiles)
}
