package zalvador.model

import android.text.TextUtils
import app.entity.MyReportEntity
import app.entity.ReportWallEntity
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.utils2.toJson
import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.ReportDetailBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ZalvaDorModel {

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
        // All callbacks, including onDone, are invoked on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // Each picture book has its own folder, with no separator between "hippo" and the id,
            // e.g. id 12 gives ".../hippo12".
            val savePath = zalvadorDataSavePath + "/" + "hippo" + bean.zalvaDorId
            val folder = File(savePath)

            // 去掉空的音频地址
            val filterList = ArrayList<String>()
            // TextUtils.isEmpty is true for both null and "", so both are dropped.
            bean.userAudios.forEach {
                if (!TextUtils.isEmpty(it)) filterList.add(it)
            }

            // 只下载目录里还没有的文件
            val downloadResources: List<String> = if (!folder.exists()) {
                ArrayList(filterList)
            } else {
                // listFiles() returns null if the path is not a directory or cannot be read; then
                // nothing is downloaded and the report is saved straight away.
                val oldExistList = folder.listFiles()?.map { it.name }
                if (oldExistList == null) {
                    ArrayList()
                } else {
                    // Files are matched by the text after the last "/" in the URL, e.g.
                    // "a/b/c.mp3" counts as present if the folder holds "c.mp3".
                    filterList.filter { url ->
                        oldExistList.contains(url.substringAfterLast("/")).not()
                    }.toMutableList()
                }
            }

            if (downloadResources.size > 0) {
                downloadResource(
                    savePath,
                    downloadResources,
                    { onUserAudiosSuccess() },
                    { onIndex(it) },
                    {
                        // reportType 0 saves to the my-report table; any other value saves to the
                        // report wall table.
                        when (reportType) {
                            0 -> {
                                HippoDatabase.getInstance().myReportDataDao.insert(
                                    MyReportEntity(
                                        bean.id,
                                        bean.toJson()
                                    )
                                )
                            }
                            else -> {
                                HippoDatabase.getInstance().reportWallDataDao.insert(
                                    ReportWallEntity(
                                        bean.id,
                                        bean.toJson()
                                    )
                                )
                            }
                        }

                        onDone()
                    },
                    { onError(it) }
                )
            } else {
                // This branch runs when every audio is already on disk or no non-empty URL exists;
                // onUserAudiosSuccess and onIndex are not called here.
                when (reportType) {
                    0 -> {
                        HippoDatabase.getInstance().myReportDataDao.insert(
                            MyReportEntity(
                                bean.id,
                                bean.toJson()
                            )
                        )
                    }
                    else -> {
                        HippoDatabase.getInstance().reportWallDataDao.insert(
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
        onUserAudiosSuccess: suspend () -> Unit,
        onIndex: suspend (index: Int) -> Unit,
        onReportSave: suspend (successAudios: List<String>) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
    }


    suspend fun getMyReportDetail(reportId: Int): ReportDetailBean? {
        return withContext(Dispatchers.IO) {
            val mResult= ACZRetrofitClient.getIApiService2()
                .getRepeatReportDetail(reportId)

            mResult.awaitData()

        }

    }

    suspend fun getZalvaDorDataBase(zalvaDorInternalID: Int): ZalvadorDbData? {
        return withContext(Dispatchers.IO) {
            HippoDatabase.getInstance().zalvadorDataDao.getById(zalvaDorInternalID)
        }
    }

    suspend fun getZalvaDorResource(zalvaDorID: Int): ZalvadorResource? {
        return withContext(Dispatchers.IO) {
            ACZRetrofitClient.getIApiService2()
                .getZalvaDor(zalvaDorID)
                .awaitData()
        }

    }
}
