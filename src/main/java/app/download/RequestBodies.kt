/*
 * Extensions that turn a map, a JSON string or a file into OkHttp request bodies; both JSON forms
 * use UTF-8 application/json.
 */
package app.download

import app.utils2.toJson
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * object -> JsonRequestBody
 */
fun Map<String, Any?>.toJsonRequestBody(): RequestBody = RequestBody.create(
    MediaType.parse("application/json; charset=utf-8"),
    this.toJson()
)

/**
 *  jsonString -> JsonRequestBody
 */
fun String.toRequestBody(): RequestBody = RequestBody.create(
    MediaType.parse("application/json; charset=utf-8"), this
)

/**
 * file -> RequestFileBody
 */
fun File.toRequestFile(): MultipartBody.Part {
    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), this)
    // The part is always sent under the form field "file" with the file's own name.
    return MultipartBody.Part.createFormData("file", this.name, requestFile)
}
