package app.utils2

import android.os.Environment
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileUtil {

    companion object {

        /**
         * Get the path to save the cache
         *
         * @return the app cache directory
         */
        val cachePath: String
            get() {
                // External cache is used when storage is mounted or not removable, otherwise the
                // internal cache directory.
                return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                    // externalCacheDir can be null even in that case, so it falls back to the
                    // internal cacheDir.
                    if (AppUtils.application.externalCacheDir != null) AppUtils.application.externalCacheDir!!.absolutePath else AppUtils.application.cacheDir.absolutePath
                } else {
                    AppUtils.application.cacheDir.absolutePath
                }
            }

        fun getBasePath(): String = cachePath

        fun getDirPath(): String = cachePath

        /**
         * Reads {@code stream} into a byte array. Closes {@code stream} when done.
         *
         * @param stream input stream
         * @param bufferSize the buffer initialization size. <= 0 will be automatically
         * adjusted to the default buffer size.
         */
        fun readStream(stream: InputStream, bufferSize: Int): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            try {
                // A non-positive bufferSize means 4096 bytes (1024 * 4).
                val buf = ByteArray(if (bufferSize <= 0) 1024 * 4 else bufferSize)
                var length: Int
                // read returns -1 only at end of stream. A zero-length read appends nothing and
                // the loop continues.
                while (stream.read(buf).also { length = it } >= 0) {
                    byteArrayOutputStream.write(buf, 0, length)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    stream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return byteArrayOutputStream.toByteArray()
        }

        /**
         * Overwrites any existing file. Returns true only if write, flush and close all finish;
         * any exception, including from close, gives false.
         */
        fun writeToFile(cachedFile: File, data: ByteArray): Boolean {
            try {
                var output: BufferedOutputStream? = null
                try {
                    output = BufferedOutputStream(FileOutputStream(cachedFile))
                    output.write(data)
                    output.flush()
                } finally {
                    output?.close()
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Removes everything from the last '.' on, e.g. the extension of a file name.
         */
        fun stripExtension(str: String?): String? {
            // Null in, null out. An empty string is returned unchanged.
            var str = str ?: return null
            // Handle null case specially.
            if (str.isNotEmpty()) {
                // For example, "a.b.txt" gives "a.b", ".rc" gives "", and "name" is returned
                // unchanged.
                val pos: Int = str.lastIndexOf('.')
                // If there wasn't any '.' just return the string as is.
                if (pos > -1 && pos < str.length) { return str.substring(0, pos) }
            }
            return str
        }

    }

}
