package zalvador.model

import android.text.TextUtils
import com.melledor.common.base.ACZBaseModel
import app.constant.PathConst
import com.melledor.common.database.entity.MyReportDatabaseEntity
import com.melledor.common.database.entity.ZalvadorDatabaseEntity
import com.melledor.common.database.entity.ReportWallDatabaseEntity
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.utils2.deleteDir
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZalvaDorModel : ACZBaseModel() {

    private val mZalvadorDataSavePath: String = PathConst.zalvadorResourceDir


    /**
     * 获取绘本数据
     */
    suspend fun getZalvaDorDataBase(id: Int): ZalvadorDatabaseEntity? {
        // Database reads run on the IO dispatcher, so callers can suspend from the main thread.
        return withContext(Dispatchers.IO) {
            ZalvaDorDataBase(id)
        }
    }


    /**
     * 获取报告数据
     */
    suspend fun getReportDataBase(id: Int): MyReportDatabaseEntity? {
        return withContext(Dispatchers.IO) {
            ReportData(id)
        }

    }

    /**
     * 获取我的作品报告详情
     */
    suspend fun getMyReportDetail(id: Int): ReportDetailBean {
        return withContext(Dispatchers.IO) {
            MyReportDetail(id)
        }
    }

    /**
     * 从数据库中获取报告资源
     */
    suspend fun getReportResourceFromDatabase(id: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            ReportResourceFromDatabase(id)
        }
    }

    /**
     * 获取作品墙报告数据
     */
    suspend fun getReportWallDataBase(id: Int): ReportWallDatabaseEntity? {
        return withContext(Dispatchers.IO) {
            ReportWallDataFromDatabase(id)
        }

    }

    /**
     * 获取作品墙报告详情
     */
    suspend fun getReportWallDetail(id: Int): ReportDetailBean {
        return withContext(Dispatchers.IO) {
            ReportWallDetail(id)
        }
    }

    /**
     * 从数据库中获取作品墙报告资源
     */
    suspend fun getReportWallResourceFromDatabase(id: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            ReportWallResourceFromDatabase(id)
        }
    }

    /**
     * 判断报告资源是否已经全部下载
     */
    suspend fun isAllReportResourceDownload(type: Int, reportId: Int, zalvaDorId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            // A type of 0 reads the user's own report, and any other value reads the report wall.
            val reportDetail = if (type == 0) {
                getReportResourceFromDatabase(reportId)
            } else {
                getReportWallResourceFromDatabase(reportId)
            }
            // Without a stored report detail or without the book folder, the report is treated as
            // not downloaded.
            if (reportDetail != null) {
                if (isZalvadorResourceFolderExists(zalvaDorId)) {
                    // User audios are looked for in the picture book's folder, keyed by zalvaDorId
                    // rather than reportId.
                    val listFiles = File(mZalvadorDataSavePath + "/hippo" + zalvaDorId).listFiles()
                    // listFiles returns null when the path is not a readable directory. The empty
                    // list then makes every required file count as missing.
                    val fileNameList = listFiles?.map { it.name } ?: emptyList()
                    val resourceList = mutableListOf<String>()
                    reportDetail.userAudios.forEach {
                        if (!TextUtils.isEmpty(it)) resourceList.add(it)
                    }
                    // A resource counts as present when a file name equals the text after the last
                    // "/" of its URL, so "a/b/p1.mp3" needs "p1.mp3" in the folder. If the report
                    // lists no non-empty audio, all() returns true on the empty list.
                    resourceList.all { fileNameList.contains(it.substringAfterLast("/")) }
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * 获取绘本资源
     */
    suspend fun getZalvaDorResource(id: Int): ZalvaDorResourceBean {
        return withContext(Dispatchers.IO) {
            ZalvaDorResourceLambda(id)
        }
    }

    /**
     * 从数据库中获取绘本资源
     */
    suspend fun getZalvadorResourceFromDatabase(id: Int): ZalvaDorResourceBean? {
        return withContext(Dispatchers.IO) {
            ZalvaDorResourceFromDatabase(id)
        }
    }

    /**
     *判断绘本资源文件夹是否存在
     */
    fun isZalvadorResourceFolderExists(id: Int): Boolean {
        // A book's folder is the resource directory plus "/hippo" and the id, so id 12 gives
        // ".../hippo12". The download checks and the delete build this same path.
        return File(mZalvadorDataSavePath + "/hippo" + id).exists()
    }

    /**
     * 删除绘本资源文件夹
     */
    fun deleteZalvadorResourceFolder(id: Int): Boolean {
        // This returns whatever deleteDir reports for the book folder.
        return deleteDir(File(mZalvadorDataSavePath + "/hippo" + id))
    }

    /**
     * 判断所有绘本资源是否都已经下载完成
     */
    suspend fun isAllZalvadorResourceDownload(id: Int): Boolean {
        return withContext(Dispatchers.IO) {
            val zalvaDorResource = getZalvadorResourceFromDatabase(id)
            if (zalvaDorResource != null) {
                if (isZalvadorResourceFolderExists(id)) {
                    val listFiles = File(mZalvadorDataSavePath + "/hippo" + id).listFiles()
                    val fileNameList = listFiles?.map { it.name } ?: emptyList()
                    val resourceList = mutableListOf<String?>()
                    zalvaDorResource.pages.forEach {
                        if (it.picUrl != null) {
                            resourceList.add(it.picUrl)
                        }
                        // Audio is only required on pages of type 1, while a picture is required
                        // whenever picUrl is non-null.
                        if (it.type == 1 && !TextUtils.isEmpty(it.audioUrl)) {
                            resourceList.add(it.audioUrl)
                        }
                    }
                    // Only non-null values are added to the list, so the !! cannot throw here. A
                    // book with no pages counts as fully downloaded.
                    resourceList.all { fileNameList.contains(it!!.substringAfterLast("/"))  }
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * 下载用户音频资源
     */
    suspend fun downloadUserAudios(
        type: Int,
        reportDetail: ReportDetailBean,
        startBlock: suspend () -> Unit = { },
        progressUpdateBlock: suspend (Int) -> Unit = { },
        completeBlock: suspend () -> Unit = { },
        errorBlock: suspend (Exception) -> Unit = { }
    ){
        withContext(Dispatchers.IO) {
            DownloadAudiosLambda(type, reportDetail, startBlock, progressUpdateBlock, completeBlock, errorBlock)
        }
    }

    /**
     * 下载绘本全部资源
     */
    suspend fun downloadAllZalvadorResource(
        type: Int,
        zalvaDorResource: ZalvaDorResourceBean,
        reportDetail: ReportDetailBean,
        startBlock: suspend () -> Unit = { },
        progressUpdateBlock: suspend (Int) -> Unit = { },
        completeBlock: suspend () -> Unit = { },
        errorBlock: suspend (Exception) -> Unit = { }
    ){
        withContext(Dispatchers.IO) {
            AllResourcesDownloadCoroutine(type, zalvaDorResource, reportDetail, startBlock, progressUpdateBlock, completeBlock, errorBlock)
        }
    }


    /**
     * 资源下载
     */
    suspend fun downloadResource(
        savePath: String,
        resourceUrls: List<String>,
        startBlock: suspend () -> Unit,
        progressUpdateBlock: suspend (Int) -> Unit,
        completeBlock: suspend (files: List<File>) -> Unit,
        errorBlock: suspend (Exception) -> Unit
    ){
        withContext(Dispatchers.IO) {
            ResourceDownloadCoroutine(savePath, resourceUrls, startBlock, progressUpdateBlock, completeBlock, errorBlock)
        }
    }

    /**
     * 下载教师点评
     */
    suspend fun downTeacherComments(
        url: String,
        startBlock: suspend () -> Unit = { },
        progressUpdateBlock: suspend (Int) -> Unit = { },
        completeBlock: suspend (File) -> Unit = { },
        errorBlock: suspend (Exception) -> Unit = { }
    ){
        withContext(Dispatchers.IO) {
            TeacherCommentsDownloadCoroutine(url, startBlock, progressUpdateBlock, completeBlock, errorBlock)
        }
    }

}
