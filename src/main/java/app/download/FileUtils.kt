/*
 * Finds, sizes and clears downloaded resource files under the directories given by PathConst, and
 * parses, downloads and unzips resource lists. Each lookup builds a folder from a base directory
 * plus a number and keeps only the last path segment of the given name. It then searches that
 * folder with app.utils2.findFileByName. Only the data-directory lookup logs a missing file. The
 * short aliases route to these lookups, and unzip refuses entries that would land outside its
 * target directory.
 */
package app.download

import app.constant.PathConst
import app.log.ErrorLogUtil
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

class FileUtils {

    companion object {

        //清空数据目录
        fun hasDataDir(): Boolean {
            return app.utils2.deleteDir(File(PathConst.dalvaLorResourceDir))
        }

        //清空缓存目录
        fun hasCacheDir(): Boolean {
            return app.utils2.deleteDir(File(PathConst.zalvadorResourceDir))
        }

        //清空资源目录
        fun hasTeacherDir(): Boolean {
            return app.utils2.deleteDir(File(PathConst.recourseDir))
        }

        //数据目录大小
        fun getDataDirSize(): Long {
            return app.utils2.getFolderSize(File(PathConst.dalvaLorResourceDir))
        }

        //缓存目录大小
        fun getCacheDirSize(): Long {
            return app.utils2.getFolderSize(File(PathConst.zalvadorResourceDir))
        }

        //查找缓存文件
        fun getHippoCacheFile(hippo: Int, fileName: String): File? {
            // The folder is "hippo" plus the number, e.g. 3 gives zalvadorResourceDir/hippo3.
            val dir = File(PathConst.zalvadorResourceDir + "/hippo$hippo")
            // Only the last segment is matched, so "a/b/c.mp3" is searched as "c.mp3". A name with
            // no slash is kept whole.
            val name = fileName.substringAfterLast("/")
            return app.utils2.findFileByName(dir, name)
        }

        //查找数据文件
        fun getHippoFileOrLog(hippo: Int, fileName: String?, showLog: Boolean = true): File? {
            // A null or blank name returns null before any search and without logging.
            fileName ?: return null
            if (fileName.isBlank()) return null

            val dir = File(PathConst.dalvaLorResourceDir + "/hippo$hippo")
            val name = fileName.substringAfterLast("/")
            var file = app.utils2.findFileByName(dir, name)

            // With showLog on, which is the default, a miss records error 40012 at once with the
            // requested name in the message.
            if (file == null && showLog == true) {
                ErrorLogUtil.saveErrorLogInstant(4, 40012, "找不到文件($fileName)")
            }
            return file
        }

        fun getCachedFile(hippo: Int, fileName: String): File? {
            // Unlike the hippo folders, this folder is named by the number alone, e.g.
            // tvResourceDir/3.
            val dir = File(PathConst.tvResourceDir + "/" + hippo)
            val name = fileName.substringAfterLast("/")
            return app.utils2.findFileByName(dir, name)
        }

        fun getTeacherCommentFile(fileName: String): File? {
            val dir = File(PathConst.audioDir + "/teacher-comments")
            val name = fileName.substringAfterLast("/")
            return app.utils2.findFileByName(dir, name)
        }

        // The lookups above under the names other callers use.
        fun getHippoFile(hippo: Int, fileName: String?): File? = getHippoFileOrLog(hippo, fileName)

        fun getResourceFile(hippo: Int, fileName: String?): File? = getHippoFileOrLog(hippo, fileName)

        fun getDownloadFile(hippo: Int, fileName: String?): File? = getHippoFileOrLog(hippo, fileName)

        /**
         * getAudioFile and getDownloadedFile search the cache directory rather than the data
         * directory, and they never log a miss.
         */
        fun getAudioFile(hippo: Int, fileName: String): File? = getHippoCacheFile(hippo, fileName)

        fun getDownloadedFile(hippo: Int, fileName: String): File? = getHippoCacheFile(hippo, fileName)

        fun getCacheSize(): Long = getCacheDirSize()

        fun getDownloadSize(): Long = getDataDirSize()

        /**
         * 解析直播题目的资源地址（逗号分隔）
         */
        fun parserResourceUrl(resourceUrl: String?): List<String> =
            resourceUrl?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

        /**
         * 下载资源到 dirPath，文件名取地址的最后一段
         */
        suspend fun downloadFiles(dirPath: String, urls: List<String>) {
            // Because this is a suspend function, it can only be called from a coroutine or
            // another suspend function.
            DownloadUtils.downloadFiles(dirPath, urls)
        }

        /**
         * 解压 zip 到 dirPath
         */
        @Throws(IOException::class)
        fun unzip(zipFile: File, dirPath: String) {
            // Canonical paths resolve "." and ".." segments, so the prefix check below compares
            // real locations.
            val dir = File(dirPath).canonicalFile
            ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val target = File(dir, entry.name).canonicalFile
                    // The added separator keeps a sibling such as /data/out2 from passing for
                    // /data/out. An entry like ../x throws here, which stops extraction but leaves
                    // earlier entries written.
                    if (!target.path.startsWith(dir.path + File.separator)) {
                        throw IOException("Zip entry outside target dir: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // Parent folders are created here because a file's directory entry may
                        // come later in the zip or be absent.
                        target.parentFile?.mkdirs()
                        // copyTo reads only the current entry's bytes. nextEntry then moves on to
                        // the next entry.
                        target.outputStream().use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
        }

    }
}
