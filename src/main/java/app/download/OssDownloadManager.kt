/*
 * Lists the objects directly under one fixed prefix of the configured OSS bucket and packs each
 * into a local zip, on a new background thread per call. The OSSClient is built on first use and
 * kept in the object for later calls. Every SDK request is signed through provider, which sends
 * the string-to-sign to a backend endpoint. Inside the thread the client is ensured first, then
 * the zip is opened, the listing runs, each object becomes one entry, and the zip is closed.
 */
package app.download

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.melledor.common.ACZApplication
import com.melledor.common.entity.OSSSignBean
import app.config.AppEndpoint
import app.config.ServerConfig
import app.constant.PathConst
import app.net.ACZRetrofitClient
import com.melledor.utils.logger.Logger
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.zip.Adler32
import java.util.zip.CheckedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object OssDownloadManager {

    //oss client
    private var mOssClient: OSSClient? = null
    /**
     * The SDK calls signContent for each request, which posts {"content": ...} as JSON and blocks
     * on execute(). A thrown error or a null body returns the input unchanged; otherwise the
     * returned data string is used as the signature.
     */
    private val provider = object : OSSCustomSignerCredentialProvider() {
        override fun signContent(content: String): String {
            var str = content
            try {
                val map = JSONObject()
                map.put("content", content)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    map.toString()
                )
                // 签名
                val result: OSSSignBean? = ACZRetrofitClient.instance.getIApiService2().requestOssSign(body).execute().body()
                if (result != null) {
                    str = result.data
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return content
            }

            try {
                Logger.i("---> getOSSSign $content")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return str

        }
    }

    fun downloadFiles() {
        Thread(Runnable {
            if (mOssClient == null) {
                //初始化一个OSSClient
                val conf = ClientConfiguration()
                // These set 15 s connect and socket timeouts, at most 5 concurrent requests, and
                // up to 2 retries per failed request.
                conf.connectionTimeout = 15 * 1000
                conf.socketTimeout = 15 * 1000
                conf.maxConcurrentRequest = 5
                conf.maxErrorRetry = 2
                OSSLog.enableLog()
                mOssClient = OSSClient(
                    ACZApplication.application,
                    ServerConfig.localize("https://oss-cn-hangzhou.aliyuncs.com"),
                    provider,
                    conf
                )
             }

            try {
                // 创建一个本地文件， 用于存放从oss下载下来的文件。
                val file = File(PathConst.dalvaLorResourceDir, "test.zip")

                // The zip bytes pass through an Adler32 checksum stream into test.zip, and
                // FileOutputStream truncates any earlier copy.
                val fos = FileOutputStream(file)
                val checksum = CheckedOutputStream(fos, Adler32())
                val zos = ZipOutputStream(checksum)


                val listObjectsRequest = ListObjectsRequest(AppEndpoint.OSS_BUCKET.value)
                // With "/" as the delimiter, only keys directly under the prefix come back as
                // summaries. Deeper paths are grouped as common prefixes, which the loop never
                // visits.
                listObjectsRequest.setDelimiter("/")

                // 按前缀列举文件

                val ossPath = "ac/homework/template/234/1/0/3354/683/6002/"

                listObjectsRequest.setPrefix(ossPath)
                val objectListing = mOssClient!!.listObjects(listObjectsRequest)

                for (objectSummary in objectListing.getObjectSummaries()) {
                    Logger.i("---> ${objectSummary.key}")


                    // 取 '-' 之后的部分作为文件名
                    val index = objectSummary.key.indexOf(
                        "-",
                        0,
                        false
                    ) + 1
                    // The name is everything after the first '-' in the whole key. The prefix has
                    // none, so ".../6002/12-a.png" gives "a.png". With no dash, indexOf returns
                    // -1, the start becomes 0, and the full key is used. Two keys with the same
                    // tail make putNextEntry throw a duplicate-entry ZipException, which ends the
                    // loop in the catch.
                    val fileName = objectSummary.key.substring(
                        index
                    )

                    // 拉取文件
                    val ossObject =
                        mOssClient!!.getObject(
                            GetObjectRequest(
                                AppEndpoint.OSS_BUCKET.value,
                                objectSummary.key
                            )
                        )
                    val inputStream = ossObject.objectContent
                    var bytesRead: Int

                    // 以文件名创建一个 zipEntry
                    zos.putNextEntry(ZipEntry(fileName))
                    // 将获取的字节流写入zip,的当前条目传输数据
                    while (inputStream.read().also { bytesRead = it } != -1) {
                        // Copies one byte per read call until read returns -1 at end of stream.
                        zos.write(bytesRead)
                    }
                    // 关闭输入流
                    inputStream.close()
                    // 关闭接下来写入的entry 输出流，切换到下一个entry
                    zos.closeEntry()
                }
                zos.close()
            } catch (e: Exception) {
                // Any listing or fetch failure is only printed, and test.zip keeps whatever was
                // written before it.
                e.printStackTrace()
            }
        }).start()
    }

}
