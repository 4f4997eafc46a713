/*
 * Works out which resources of a picture book and its report are missing locally, then either
 * hands them to the model's download routine or records the book and report at once. URLs come
 * from the book's pages and the report's user audios, and each is checked against the files
 * already in the book's folder by its last path segment. Download outcomes are routed through
 * small wrapper classes to the caller's callbacks. The record block, which writes database rows
 * and then calls onComplete, is given to the model as downloadRecordBlock, or runs directly when
 * nothing is missing.
 */
package zalvador.model

import android.text.TextUtils
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.ReportDetailBean
import kotlinx.coroutines.CoroutineScope
import java.io.File

class AllResourcesDownloadCoroutine(
    private val zalvaDorModel: ZalvaDorModel ,
    private val zalvadorBean: ZalvaDorResourceBean,
    private val reportBean: ReportDetailBean,
    private val onSuccess: suspend () -> Unit,
    private val onProgress: suspend (progress: Int) -> Unit,
    private val reportType: Int,
    private val onComplete: suspend () -> Unit,
    private val onError: suspend (e: Exception) -> Unit
) {

    suspend operator fun invoke(scope: CoroutineScope) {

        // The folder name is "/hippo" followed by the book id, so id 42 gives "/hippo42" under the
        // model's save path.
        val pathName =  "/hippo" + zalvadorBean.id
        val savePath = zalvaDorModel.mZalvadorDataSavePath + pathName

        // 判断之前是否已经下载过绘本资源
        val zalvaDorFolder = File(savePath)
        val downLoadList = ArrayList<String>() // 此次需要下载的资源的URL
        val allResourcesUrl = ArrayList<String>() // 所有资源的URL

        // 收集动态资源的url
        zalvadorBean.pages.forEach {
            if (it.picUrl != null) {
                allResourcesUrl.add(it.picUrl!!)
            }
            // A picUrl is kept whenever it is non-null, even if empty, but an audioUrl is kept
            // only on pages of type 1 and only when non-empty.
            if (it.type == 1 && !TextUtils.isEmpty(it.audioUrl)) {
                allResourcesUrl.add(it.audioUrl!!)
            }
        }

        // 收集宝宝的语音录制url
        reportBean.userAudios.forEach {
            if (!TextUtils.isEmpty(it)) {
                allResourcesUrl.add(it)
            }
        }

        // 获取本地资源的文件名
        fun getDownloadFileNames(): ArrayList<String>? {
            val downloadFiles = zalvaDorFolder.listFiles()
            // listFiles returns null when the path is not a readable directory, and the cast then
            // yields null.
            return downloadFiles?.map {
                it.name
            } as ArrayList<String>?
        }

        if (!zalvaDorFolder.exists()) {
            // 目录不存在全部下载
            downLoadList.addAll(allResourcesUrl)
        } else {
            // 获取绘本文件夹下所有的文件名
            val downloadFileNames = getDownloadFileNames()
            // When the names are null, downLoadList stays empty, so nothing is downloaded and the
            // record block runs instead.
            if (downloadFileNames != null) {
                // 比对所有的资源的URL
                val unDownLoadList : List<String> = allResourcesUrl.filter {
                    !downloadFileNames.contains(
                        it.substringAfterLast("/")
                    )
                }
                downLoadList.clear()
                downLoadList.addAll(unDownLoadList)
            }
        }

        // Any missing resource sends the whole list through the model's download.
        if (downLoadList.size > 0) {
            zalvaDorModel.downloadResource(savePath, downLoadList , successBlock = {
                AllResourcesSuccessBlock(onSuccess).invoke()
            }, progressBlock = { progress: Int ->
                AllResourcesProgressBlock(onProgress).invoke(progress)
            }, downloadRecordBlock = { downloaded: List<String> ->
                AllResourcesRecordBlock(zalvadorBean, reportBean, reportType, onComplete).invoke(downloaded)
            }, errorBlock = { e: Exception ->
                AllResourcesErrorBlock(onError).invoke(e)
            })
        } else {
            // Nothing left to fetch: the book and report rows are still written, so the cache check finds them.
            AllResourcesRecordBlock(zalvadorBean, reportBean, reportType, onComplete).invoke(emptyList())
        }

    }

}
