/*
 * Builds WeChat share requests for a bitmap, a web page or an image file and sends them through
 * the shared handle in Wechat. Each method first checks that WeChat is installed, then
 * re-registers, and returns silently if either step fails, so every send uses the handle
 * registerWechat has just made. isPyq picks the timeline scene; otherwise the share goes to a
 * one-to-one chat. Web page shares wait for the thumbnail to load and send from inside that
 * callback.
 */
package wechat.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import app.utils2.ImageUtils
import com.melledor.hippo.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import wechat.api.Wechat.Companion.api
import wechat.api.Wechat.Companion.checkWXInstalled
import wechat.api.Wechat.Companion.registerWechat

class WechatShare {
    companion object {

        /**
         * 分享图片到微信
         * imgPath:优先取图片本地地址
         */
        fun shareImage(bitmap: Bitmap, isPyq: Boolean, imgPath: String) {
            if (!checkWXInstalled()) return
            if (!registerWechat()) return

            val wxImgObj: WXImageObject
            // A non-empty imgPath wins, and the bitmap becomes the payload only when imgPath is
            // null or empty.
            if (TextUtils.isEmpty(imgPath)) {
                //如本地图片地址为空， 则优先取bitmap
                wxImgObj = WXImageObject(bitmap)
            } else {
                 wxImgObj = WXImageObject()
                wxImgObj.setImagePath(imgPath)
            }
            val wxMedia = WXMediaMessage()
            wxMedia.mediaObject = wxImgObj

            // The bitmap always supplies the thumbnail, scaled to 66 by 108 regardless of its own
            // aspect ratio, even when the payload comes from imgPath.
            val thumbBmp = Bitmap.createScaledBitmap(bitmap, 66, 108, true)
            wxMedia.thumbData = ImageUtils.compressThumb(thumbBmp, true)

            val req = SendMessageToWX.Req()
            // The millisecond timestamp makes the transaction tag differ from call to call.
            req.transaction = "img" + System.currentTimeMillis()
            req.message = wxMedia
            if (isPyq) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession
            }
            api.sendReq(req)
        }


        fun shareUrl(context: Context, isPyq: Boolean, shareUrl: String,
                     imgUrl: String, title: String, desc:String="") {
            if (!checkWXInstalled()) return
            if (!registerWechat()) return


            ImageUtils.loadBitmap(imgUrl, object : ImageUtils.BitmapCallback {
                override fun onBitmapLoaded(bitmap: Bitmap?) {
                    val wxWeb = WXWebpageObject()
                    wxWeb.webpageUrl = shareUrl
                    val wxMsg = WXMediaMessage(wxWeb)

                    // A null bitmap from the loader falls back to the launcher icon, so the share
                    // still carries a thumbnail.
                    val thumbBmp = if (bitmap != null) {
                        Bitmap.createScaledBitmap(bitmap, 120, 120, true)
                    } else {
                        BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                    }
                    wxMsg.thumbData = ImageUtils.compressThumb(thumbBmp, true)

                    val req = SendMessageToWX.Req()
                    req.transaction = "webpage" + System.currentTimeMillis()
                    req.message = wxMsg
                    wxMsg.title = title
                    // The description is set only for chat shares, so timeline shares carry the
                    // title alone.
                    if (isPyq) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline
                    } else {
                        wxMsg.description = desc
                        req.scene = SendMessageToWX.Req.WXSceneSession
                    }
                    api.sendReq(req)
                }
            })
        }


        // 从文件分享图片
        fun shareImageFile(isPyq: Boolean, imgPath: String) {
            if (!checkWXInstalled()) return
            if (!registerWechat()) return

            // No thumbnail is attached here, unlike in shareImage.
            val wxImgObj: WXImageObject = WXImageObject()
            wxImgObj.imagePath = imgPath

            val wxMedia = WXMediaMessage()
            wxMedia.mediaObject = wxImgObj

            val req = SendMessageToWX.Req()
            req.transaction = "img" + System.currentTimeMillis()
            req.message = wxMedia
            if (isPyq) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession
            }
            api.sendReq(req)
        }
    }




}
