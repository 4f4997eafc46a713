/*
 * Starts the system gallery, camera and crop screens, and turns a Uri into a path or file. Each
 * start uses startActivityForResult, so results come back to the caller's onActivityResult under
 * the given request code. The camera and crop write to an output Uri that the caller supplies and
 * owns. The path helpers are independent of the launch helpers.
 */
package com.melledor.utils2

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * 相册选图、拍照、系统裁剪，以及 Uri 与文件路径的转换
 */
object PhotoPicker {

    /**
     * 打开相册选择一张图片，结果在 onActivityResult 的 data.data 中
     */
    @JvmStatic
    fun pickImage(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK)
        // Limits the pick to images in the external media store.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * 拍照，照片写入 outputUri
     */
    @JvmStatic
    fun takePhoto(activity: Activity, outputUri: Uri, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        // The grant flags let the camera app write to outputUri, which it may have no other access
        // to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * 调用系统裁剪，按 aspectX:aspectY 的比例裁剪并输出 outputX x outputY 的 JPEG 到 outputUri
     */
    @JvmStatic
    fun cropImage(
        activity: Activity, uri: Uri, outputUri: Uri,
        aspectX: Int, aspectY: Int, outputX: Int, outputY: Int, requestCode: Int
    ) {
        // This action is not an SDK constant. startActivityForResult throws
        // ActivityNotFoundException when no installed app handles it.
        val intent = Intent("com.android.camera.action.CROP")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", aspectX)
        intent.putExtra("aspectY", aspectY)
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("scale", true)
        // With return-data set to false, the result arrives in outputUri instead of as a bitmap in
        // the result intent.
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        // toString on the enum gives its name, "JPEG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * file:// 直接取路径，content:// 从媒体库查询文件路径；无法解析时为 null
     */
    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        // For the file scheme, the Uri path is already the file path.
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            // Reads the DATA column of the first row. use closes the cursor on every return, the
            // early one included.
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    if (index >= 0) return cursor.getString(index)
                }
            }
            // No row, no column, or a query that returns null all end here with null.
            return null
        }
        // Any other scheme, or no scheme at all, falls back to the raw path.
        return uri.path
    }

    /**
     * Uri 对应的本地文件，文件不存在时为 null
     */
    @JvmStatic
    fun getFileFromUri(uri: Uri?, context: Context): File? {
        val path = getPathFromUri(context, uri) ?: return null
        val file = File(path)
        // A path that resolves but points to no file still gives null.
        return if (file.exists()) file else null
    }
}
