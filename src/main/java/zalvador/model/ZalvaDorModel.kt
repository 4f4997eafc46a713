/*
 * Handles local storage for picture-book and report audio resources, all under one root folder
 * where each book has a subfolder named "hippo" followed by its id. It works out which files are
 * missing by comparing the last path segment of each URL with the file names already in that
 * folder. It then runs download coroutines and records the report as JSON in the Room tables for
 * my reports or the report wall. Read methods fetch report and book data from the network or the
 * database on Dispatchers.IO. The "is all downloaded" checks compare the records stored in the
 * database with the files actually on disk.
 */
package zalvador.model

import android.text.TextUtils
import app.module.base.ACZBaseModel
import app.constant.PathConst
import app.entity.MyReportEntity
import app.entity.ReportWallEntity
import app.entity.ZalvadorEntity
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.utils2.deleteDir
import app.utils2.toJson
import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.entity.ZalvaDorResourceBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ZalvaDorModel : ACZBaseModel() {

    /**
     * Root directory shared by every path built here; for id 12 the book folder is this value plus
     * "/hippo12".
     */
    val mZalvadorDataSavePath: String = PathConst.zalvadorResourceDir


    /**
     * 下载用户音频
     *
     */
    suspend fun downloadUserAudios(
        bean: ReportDetailBean,
        onUserAudiosSuccess: suspend () -> Unit,
        onIndex: suspend (index: Int) -> Unit,
        onError: suspend (Exception) -> Unit,
        reportType: Int,
        onDone: suspend () -> Unit
    ) {
        // Runs the file listing, downloads and database inserts on the IO dispatcher so callers
        // may invoke this from the main thread.
        withContext(Dispatchers.IO) {
            // The folder is keyed by the book id (zalvaDorId), not the report id, so audios from
            // several reports of the same book share one folder.
            val savePath = mZalvadorDataSavePath + "/" + "hippo" + bean.zalvaDorId
            val folder = File(savePath)

            // 去掉空的音频地址
            val filterList = ArrayList<String>()
            bean.userAudios.forEach {
                if (!TextUtils.isEmpty(it)) filterList.add(it)
            }

            // 只下载目录里还没有的文件
            val downloadResources: List<String> = if (!folder.exists()) {
                ArrayList(filterList)
            } else {
                // listFiles returns null when the path is not a readable directory; in that case
                // nothing is queued and the method goes straight to the database insert.
                val oldExistList = folder.listFiles()?.map { it.name }
                if (oldExistList == null) {
                    ArrayList()
                } else {
                    filterList.filter { url ->
                        oldExistList.contains(url.substringAfterLast("/")).not()
                    }.toMutableList()
                }
            }

            if (downloadResources.size > 0) {
                // onUserAudiosSuccess, onIndex and onError are forwarded unchanged; the record
                // block below ignores the successAudios list it receives and stores the whole
                // bean.
                downloadResource(
                    savePath,
                    downloadResources,
                    { onUserAudiosSuccess() },
                    { onIndex(it) },
                    {
                        // Type 0 stores the report in the my-report table and any other value
                        // stores it in the report-wall table, both keyed by bean.id with the bean
                        // serialised to JSON.
                        when (reportType) {
                            0 -> {
                                HippoDatabase.getInstance().myReportDataDao().insert(
                                    MyReportEntity(
                                        bean.id,
                                        bean.toJson()
                                    )
                                )
                            }
                            else -> {
                                HippoDatabase.getInstance().reportWallDataDao().insert(
                                    ReportWallEntity(
                                        bean.id,
                                        bean.toJson()
                                    )
                                )
                            }
                        }

                        // onDone fires only after the insert, so a caller reading the database
                        // from onDone sees the saved row.
                        onDone()
                    },
                    { onError(it) }
                )
            } else {
                // With nothing left to download, the report is recorded at once, using the same
                // table choice as the download path.
                when (reportType) {
                    0 -> {
                        HippoDatabase.getInstance().myReportDataDao().insert(
                            MyReportEntity(
                                bean.id,
                                bean.toJson()
                            )
                        )
                    }
                    else -> {
                        HippoDatabase.getInstance().reportWallDataDao().insert(
                            ReportWallEntity(
                                bean.id,
                                bean.toJson()
                            )
                        )
                    }
                }

                onDone()
            }

        }
    }

    /**
     * 下载用户音频
     */
    suspend fun downloadResource(
        savePath: String,
        resources: List<String>,
        successBlock: suspend () -> Unit,
        progressBlock: suspend (index: Int) -> Unit,
        downloadRecordBlock: suspend (successAudios: List<String>) -> Unit,
        errorBlock: suspend (Exception) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // Builds a ResourceDownloadCoroutine and invokes it with this IO scope as its
            // argument, so the download runs inside the scope and this call suspends until
            // withContext completes.
            ResourceDownloadCoroutine(savePath, resources, successBlock, progressBlock, downloadRecordBlock, errorBlock)(this)
        }
    }


    suspend fun getMyReportDetail(reportId: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            // Fetches the report detail over the network; awaitData suspends for the response and
            // yields the nullable bean.
            val mResult= ACZRetrofitClient.getIApiService2()
                .getRepeatReportDetail(reportId)

            mResult.awaitData()

        }

    }

    suspend fun getZalvaDorDataBase(zalvaDorInternalID: Int): ZalvadorEntity? {
        return withContext(Dispatchers.IO) {
            // Looks up the locally stored picture-book row by its internal id.
            HippoDatabase.getInstance().zalvadorDataDao().getById(zalvaDorInternalID)
        }
    }

    suspend fun getZalvaDorResource(zalvaDorID: Int): ZalvaDorResourceBean? {
        return withContext(Dispatchers.IO) {
            ACZRetrofitClient.getIApiService2()
                .getZalvaDor(zalvaDorID)
                .awaitData()
        }

    }

    /**
     * 获取报告数据
     */
    suspend fun getReportDataBase(id: Int): MyReportEntity? {
        return withContext(Dispatchers.IO) {
            // The cast fixes the static type; a null result passes through as null.
            ReportDataFromDatabase(id)() as MyReportEntity?
        }

    }

    /**
     * 从数据库中获取报告资源
     */
    suspend fun getReportResourceFromDatabase(id: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            ReportResourceFromDatabase(id)()
        }
    }

    /**
     * 获取作品墙报告数据
     */
    suspend fun getReportWallDataBase(id: Int): ReportWallEntity? {
        return withContext(Dispatchers.IO) {
            // Same pattern as getReportDataBase, but against the report-wall table.
            ReportWallDataFromDatabase(id)() as ReportWallEntity?
        }

    }

    /**
     * 获取作品墙报告详情
     */
    suspend fun getReportWallDetail(id: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            // Loads the report-wall detail through ReportWallDetailFetch, the counterpart of
            // getMyReportDetail for the wall.
            ReportWallDetailFetch(id)() as ReportDetailBean?
        }
    }

    /**
     * 从数据库中获取作品墙报告资源
     */
    suspend fun getReportWallResourceFromDatabase(id: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            ReportWallResourceFromDatabase(id)()
        }
    }

    /**
     * 判断报告资源是否已经全部下载
     */
    suspend fun isAllReportResourceDownload(type: Int, reportId: Int, zalvaDorId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            // Type 0 reads the my-report table and any other value reads the report-wall table,
            // matching the choice made in downloadUserAudios.
            val reportDetail = if (type == 0) {
                getReportResourceFromDatabase(reportId)
            } else {
                getReportWallResourceFromDatabase(reportId)
            }
            if (reportDetail != null) {
                if (isZalvadorResourceFolderExists(zalvaDorId)) {
                    // User audios are looked for in the picture book's folder, keyed by zalvaDorId
                    // rather than reportId.
                    val listFiles = File(mZalvadorDataSavePath + "/hippo" + zalvaDorId).listFiles()
                    // An unreadable folder gives an empty name list, so any non-empty audio URL
                    // makes the result false.
                    val fileNameList = listFiles?.map { it.name } ?: emptyList()
                    val resourceList = mutableListOf<String>()
                    reportDetail.userAudios.forEach {
                        if (!TextUtils.isEmpty(it)) resourceList.add(it)
                    }
                    // all() on an empty list is true, so a report whose audio URLs are all empty
                    // counts as fully downloaded once its folder exists.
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
     * 从数据库中获取绘本资源
     */
    suspend fun getZalvadorResourceFromDatabase(id: Int): ZalvaDorResourceBean? {
        return withContext(Dispatchers.IO) {
            ZalvaDorResourceFromDatabase(id)()
        }
    }

    /**
     *判断绘本资源文件夹是否存在
     */
    fun isZalvadorResourceFolderExists(id: Int): Boolean {
        // Only checks that the path exists; it does not check that it is a directory or that it
        // holds any files.
        return File(mZalvadorDataSavePath + "/hippo" + id).exists()
    }

    /**
     * 删除绘本资源文件夹
     */
    fun deleteZalvadorResourceFolder(id: Int): Boolean {
        // Returns the Boolean result of the deleteDir helper for the book's whole folder.
        return File(mZalvadorDataSavePath + "/hippo" + id).deleteDir()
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
                    // Every non-null page picture is required, and a page audio is required only
                    // when the page type is 1 and its URL is non-empty.
                    zalvaDorResource.pages.forEach {
                        if (it.picUrl != null) {
                            resourceList.add(it.picUrl)
                        }
                        if (it.type == 1 && !TextUtils.isEmpty(it.audioUrl)) {
                            resourceList.add(it.audioUrl)
                        }
                    }
                    // The !! is sound because only non-null URLs were added above; as with
                    // reports, an empty list returns true.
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
            // Passes this model and the callbacks to AllResourcesDownloadCoroutine, which runs in
            // the IO scope; every callback defaults to a no-op, so callers may omit them.
            AllResourcesDownloadCoroutine(this@ZalvaDorModel, zalvaDorResource, reportDetail, startBlock, progressUpdateBlock, type, completeBlock, errorBlock)(this)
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
            // The completion callback receives a File, so the teacher comment is handed back as a
            // downloaded file rather than written into this model's folders.
            TeacherCommentsDownloadCoroutine(url, startBlock, progressUpdateBlock, completeBlock, errorBlock)(this)
        }
    }

}
