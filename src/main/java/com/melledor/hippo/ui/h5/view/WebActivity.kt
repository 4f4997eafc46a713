/*
 * Hosts a web page in a WebView and connects it to native screens, sharing and the clipboard. The
 * launch intent supplies the URL and an optional title. initView configures the WebView before
 * initData loads the page, and the view stays hidden until the first page finishes. The page calls
 * native code by sending a JSON string with a "msgTag" to the "JsToAndroid" bridge, and
 * JsCallNativeToString dispatches on that tag. Several fields carry state between the bridge and
 * later callbacks: the share fields feed share(), mIsShowWXDialog is read in onResume, and
 * mPageHost gates data requests.
 */
package com.melledor.hippo.ui.h5.view

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer

import app.download.AppUtils
import app.download.LiveEventBus2
import app.download.ToastUtil
import app.utils2.PackageUtils
import com.melledor.utils.logger.Logger
import wechat.api.WechatShare
import com.melledor.hippo.ui.h5.util.WebViewDataSyncUtil

import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.h5.dialog.AddTeacherWXDialog
import com.melledor.hippo.ui.h5.viewmodel.WebViewModel
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.view.MainActivity

import kotlinx.android.synthetic.main.activity_web.*

import org.json.JSONException
import org.json.JSONObject

class WebActivity : ACZBaseVMActivity<WebViewModel>(), TitleBar.OnRightViewClick,
    TitleBar.OnLeftViewClick {

    /**
     * Set by the copyTeacherWx message and read once in onResume. It is cleared there, so the
     * dialog appears only on the first resume after the copy.
     */
    private var mIsShowWXDialog = false

    private var mIsReload = false

    private var mUrl = ""
    private var mTitle: String? = ""

    /**
     * Host of the page currently loading. It is written in onPageStarted and read by the bridge
     * method, which runs on a WebView background thread, so it is marked volatile.
     */
    @Volatile
    private var mPageHost: String? = null

    /**
     * Filled by the shareInfo message. Until that message arrives, share() passes empty strings.
     */
    private var mShareTitle = ""
    private var mShareDes = ""
    private var mShareUrl = ""
    private var mShareImg = ""


    override fun bindLayout(): Int {
        return R.layout.activity_web
    }

    override fun initView() {

        // Kept hidden until onPageFinished, so a half-rendered page is never shown while the
        // loading indicator is up.
        webView.visibility = View.GONE
        //需要开启JavaScript，默认是关闭的
        webView.settings.javaScriptEnabled = true
        //开启DOM storage API 功能
        webView.settings.domStorageEnabled = true

        //fitWindow
        webView.settings.useWideViewPort = true
        webView.settings.databaseEnabled = true

        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // Fixing text zoom at 100 stops the system font-size setting from rescaling the page
        // layout.
        webView.settings.setTextZoom(100)
        // 缩放至屏幕的大小
        webView.settings.loadWithOverviewMode = true

        webView.settings.mediaPlaybackRequiresUserGesture = false

        webView.settings.setPluginState(WebSettings.PluginState.ON)

        // Content and file access are turned off, so pages cannot read local files or content
        // providers.
        webView.settings.setAllowContentAccess(false)
        webView.settings.setAllowFileAccess(false)
        webView.settings.setAllowFileAccessFromFileURLs(false)
        webView.settings.setAllowUniversalAccessFromFileURLs(false)


// 缓存
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        val str = webView.settings.userAgentString

        // The tail added to the user agent lets the page tell tablet clients from phone clients
        // and read the app version, for example "<default UA>/HPAndroidClient/<versionName>".
        val channel = if (AppUtils.isTablet)"/HPAndroidTabClient/"  else "/HPAndroidClient/"
        webView.settings.userAgentString = "$str$channel${PackageUtils.getVersionName()}"
        //设置WebViewclient,接管URL
        webView.webViewClient = MyWebViewClient()

        //设置WebChromeClient
        webView.webChromeClient = MyWebChromeClient()

        //添加Object
        webView.addJavascriptInterface(JavaScriptInterface(), "JsToAndroid")

    }

    override fun initData() {
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        showLoading()
        // The host of this initial URL is the reference that getClientDataSync requests are
        // compared against.
        mUrl = intent.getStringExtra("h5_url")
        mPageHost = Uri.parse(mUrl).host
        Logger.d("url = $mUrl")
        mTitle = intent.getStringExtra("h5_title")?:""

        Logger.d("----> url = $mUrl")
        webView.loadUrl(mUrl)
        titleBar.setTitle(mTitle.toString())
        titleBar.setOnRightViewClick(this)
        titleBar.setOnLeftViewClick(this)

        // After a login, the original URL is reloaded rather than the current history entry, so
        // the page opens again in its signed-in state.
        LiveEventBus2.getInstance().get("login_success").observe(this, Observer<Any?>
        {
            webView.loadUrl(mUrl)
        })
    }

    override fun rightClick() {
        share()
    }

    override fun leftClick() {
        // Both the title-bar back button and the system back key walk back through the page
        // history first, and they only close the screen when no history is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }


    }

    override fun provideViewModel(): Class<WebViewModel> {
        return WebViewModel::class.java
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    inner class JavaScriptInterface { // 本地JavaScript调用方法prompt
        @JavascriptInterface
        fun prompt(str: String): String {
            return JsCallNativeToString(str)
        }
    }

    /**
     * The clients are detached and JavaScript is turned off before destroy, so no callbacks or
     * bridge calls reach this activity while the WebView is being torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            webView.webChromeClient = null
            webView.webViewClient = null
            webView.settings.javaScriptEnabled = false
            webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after the user returns from the app opened by openWechat. When the dialog is dismissed,
     * the page's sendFriendRequest function is called.
     */
    override fun onResume() {
        super.onResume()
        if (mIsShowWXDialog){
           val dialog =  AddTeacherWXDialog.initDialog()
            dialog.show(supportFragmentManager)
            dialog.setOnDismissListener {
                // evaluateJavascript is used above API 18. Older versions fall back to loading a
                // javascript: URL.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.evaluateJavascript("javascript:webapi.sendFriendRequest()") {};
                } else {
                    webView.loadUrl("javascript:webapi.sendFriendRequest()");
                }
            }
            mIsShowWXDialog = false
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Tracks the host of every navigation, so that a redirect to another host removes
            // access to getClientDataSync.
            mPageHost = if (url != null) Uri.parse(url).host else null
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            dismissLoading()
            webView.visibility = View.VISIBLE
            // A page title is adopted only when the intent gave none and the URL does not contain
            // the title. An empty title is always contained in any URL, so it is never adopted.
            if (TextUtils.isEmpty(mTitle)) {
                if (!mUrl.contains(view!!.title.orEmpty())) {
                    mTitle = view.title
                    titleBar.setTitle(mTitle!!)
                }
            }

        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
        }

        /**
         * Payment-scheme URLs are handed to an external app, and returning true stops the WebView
         * from loading them. If no app can handle the URL, the exception is logged and control
         * falls through to the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null) {
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        val it = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(it)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }else if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

    }


    inner class MyWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
        }

    }


    /**
     * Called from the JavaScript bridge thread with JSON such as
     * {"msgTag":"getClientDataSync","data":["a","b"]}. Any parse failure, missing key or unknown
     * tag ends at the final return, which yields an empty string.
     */
    fun JsCallNativeToString(str: String): String {
        Logger.i(str)
        try {
            val jsonObject = JSONObject(str)
            val methodString = jsonObject.getString("msgTag")
            if (methodString == "getClientDataSync") {
                val pageHost = mPageHost
                // Client data is returned only while the current page is on the same host as the
                // launch URL. For example, with a launch URL on a.example and a page that has
                // moved to b.example, the result is "".
                if (pageHost == null || pageHost != Uri.parse(mUrl).host) {
                    return ""
                }
                try{
                    val oneSchool = JSONObject()
                    val paramArray = jsonObject.getJSONArray("data")
                    val  params = mutableListOf<String>()
                    val arrayLength = paramArray.length()

                    for (i in 0 until arrayLength) {
                        // Every array entry must be a string. A number here throws
                        // ClassCastException, which the outer catch handles, so the result is "".
                        params.add(paramArray[i] as String)
                    }

                    var returnData:Any = oneSchool
                    // An empty data array returns "{}", the text of the empty object, without
                    // calling getClientData.
                    if (params.size > 0){
                         returnData = WebViewDataSyncUtil.getClientData(oneSchool, params)
                    }


                    return returnData.toString()
                }catch (e:JSONException){
                    e.printStackTrace()
                }

            }else if (methodString == "copyTeacherWx"){
                // A missing or non-boolean openModal counts as false, so the dialog is not shown
                // later.
                mIsShowWXDialog = try{
                    jsonObject.getBoolean("openModal")
                }catch (e:Exception){
                    false
                }

                // A missing code throws before anything is copied, and the outer catch returns "".
                val code  = jsonObject.getString("code")

                val clipboard:ClipboardManager  = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                val mClipData:ClipData  = ClipData.newPlainText("Label", code);
                // 将ClipData内容放到系统剪贴板里。
                clipboard.setPrimaryClip(mClipData)
                ToastUtil.showIconToast("已复制老师微信号")

                openWechat()


            }else if (methodString == "linkToHome"){
                val intent = Intent(this,MainActivity::class.java)
                startActivityForResult(intent, -1)
                // Posting 0 on change_main_tab asks the main screen to switch to its first tab
                // before this screen finishes.
                LiveEventBus2.getInstance().get("change_main_tab", Int::class.java).postValue(0)
                finish()

            }else if (methodString == "login"){
                // 跳转到登录页面
                mIsReload = true
                val  bundle = bundleOf("is_from_h5" to true)
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtras(bundle)
                startActivityForResult(intent, -1)

            }else if (methodString == "h5Share"){

                share()
            }else if (methodString == "shareInfo"){
               // The title bar can only be changed on the UI thread, and this method runs on the
               // bridge thread.
               runOnUiThread { titleBar.setRightTitle("分享") }

                mShareTitle = jsonObject.getString("title")

                mShareDes = jsonObject.getString("description")

                mShareUrl = jsonObject.getString("jumpUrl")

                mShareImg = jsonObject.getString("thumbUrl")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Opens WeChat's launcher activity by its explicit component name, so a user who has copied a
     * code can paste it straight away. If WeChat is not installed, a toast is shown instead.
     */
    private fun openWechat() {
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtil.showIconToast("没有安装微信")
        }

    }

    /**
     * Share targets read whatever the share fields hold at the moment of the click, so a later
     * shareInfo message changes what gets shared.
     */
    private fun share(){
        val d  = ShareDialogFragment.newInstance()
        d.show(supportFragmentManager)
        d.setOnViewClick(object :ShareDialogFragment.OnViewClick{
            // The two options differ only in the boolean passed to shareUrl: true here and false
            // in onChatClick.
            override fun onPyqClick() {
                WechatShare.shareUrl(mContext,true,mShareUrl,mShareImg,mShareTitle,mShareDes)
            }

            override fun onChatClick() {
                WechatShare.shareUrl(mContext,false,mShareUrl,mShareImg,mShareTitle,mShareDes)
            }

        })
    }

}
