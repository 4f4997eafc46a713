/*
 * Runs the student side of a live class. It opens a WebSocket session, keeps it alive with
 * heartbeats and a limited number of reconnects, joins a live-broadcast video channel as an
 * audience member, and loads the lesson's action file and resources before handing them to the UI.
 * The expected call order is initParam, then init, then startConnect and start; members called
 * before init find wsClient and rtcEngine null and do nothing. One Handler serializes the timed
 * work: the one-second clock, the heartbeat loop, the watchdogs and delayed reconnects. Results
 * reach the UI only through the LiveData fields, and onCleared tears everything down.
 */
package com.melledor.hippo.ui.livecast.viewmodel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.SurfaceView
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.melledor.common.ACZApplication
import com.melledor.common.base.ACZBaseViewModel
import app.config.AppEndpoint
import app.config.UserSession
import app.constant.PathConst
import com.melledor.common.entity.LiveQuestionBean
import com.melledor.common.entity.LiveScoreBean
import com.melledor.common.entity.LiveVoteBean
import com.melledor.common.entity.WSResultBean
import app.log.ErrorLogUtil
import app.net.ACZRetrofitClient
import app.net.awaitData
import com.melledor.common.socket.WSClient
import com.melledor.common.socket.WsStatusListener
import app.download.DownloadUtils
import app.download.FileUtils
import app.download.NetDetectManager
import app.download.launchCoroutine
import app.download.toJsonRequestBody
import app.utils2.NetworkUtils
import com.melledor.utils.logger.Logger
import com.melledor.hippo.ui.livecast.view.LiveRankActivity
import io.agora.rtc.Constants
import io.agora.rtc.IMetadataObserver
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback

/**
 * Session state lives in plain mutable fields written by handler messages, socket callbacks and
 * engine callbacks; the LiveData fields are the only outputs and are updated with postValue, so
 * any thread may publish.
 */
class LiveRoomVM : ACZBaseViewModel() {
    /**
     * Server clock in milliseconds. The login reply seeds it, and each countDown tick adds 1000.
     */
    private var curTimeStamp: Long = 0//当前时间戳
    /**
     * Room identifiers set by initParam. They are copied into every socket message and study
     * request, so initParam must run before startConnect and start.
     */
    private var classSchId = 0
    private var classCampId = 0
    private var roomId = 0
    private var courseDetailId = 0
    /**
     * Sent unchanged as isLive in study and rank requests; it stays 1 until initParam sets it.
     */
    private var isLive = 1
    /**
     * Single timer and message queue for this view model; onCleared drops all pending messages.
     */
    private val handler = MyHandler(this)
    /**
     * Set from the login reply, by tag 5001, or by setClassStarted; when true at login, the video
     * channel is joined at once.
     */
    private var classStarted = false//上课状态
    /**
     * Sliding windows of at most seven network-quality samples, filled by onNetworkQuality and
     * exposed through roomInfoListener; both lists shift together, so they keep the same length.
     */
    private val rxQualityCache = arrayListOf<Int>()
    private val txQualityCache = arrayListOf<Int>()
    /**
     * Milliseconds between the last two heartbeat replies, handed to NetDetectManager as the
     * heartbeat value.
     */
    private var heartLatency = 0//心跳延迟
    /**
     * Seconds between heartbeat sends; the server's heartbeatInterval replaces it on login.
     */
    private var heartInterval = 15//心跳间隔
    /**
     * Wall-clock milliseconds of the last heartbeat reply; 0 means none yet, so the first reply
     * measures nothing.
     */
    private var lastHeartTime: Long = 0

    /**
     * Assigned by start and read by getActionFile, which therefore must not run before start, or
     * the lateinit access throws.
     */
    private lateinit var actionUrl: String
    /**
     * Study task id from the start-study reply; requestClassEnd does nothing while it is 0.
     */
    private var taskId = 0
    /**
     * Once true, socket failures are ignored and no reconnect is scheduled; exitRoom and tag 5002
     * set it.
     */
    private var classEnded = false//课程结束
    private var isFinished = false
    /**
     * Number of consecutive socket failures that still schedule a reconnect; the login reply
     * overwrites it.
     */
    private var reconnectLimit = 3//重连上限
    /**
     * Seconds without a heartbeat reply before a reconnect fires; 0 or less disables that
     * watchdog.
     */
    private var socketCloseTime = 60//socket关闭时间
    private var roomInfoListener: NetDetectManager.RoomInfoListener? = null//网络监听者
    private var listener: OnAgoraListener? = null//声网监听
    private var isTest = false
    /**
     * Attempt counter for requestClassStart; it starts at 1 for the first try.
     */
    private var retryCount = 1//重试次数
    /**
     * Consecutive socket failures since the last successful login.
     */
    private var socketRetryCount = 0
    private var hasLogin = true
    private var socketRetryInterval = 10//socket重连间隔
    private var wsClient: WSClient? = null
    private var wsStatusListener: WsStatusListener? = null
    private var rtcEngine: RtcEngine? = null
    private var rtcEventHandler: IRtcEngineEventHandler? = null
    /**
     * Most recent successful socket message. loginSuccess reads the login values from it, which
     * works because it is called right after the tag 101 reply is stored here.
     */
    private var wsResultBean: WSResultBean? = null
    /**
     * Posts the advanced server time in milliseconds once per second.
     */
    val countDownLiveData by lazy { MutableLiveData<Long>() }//时间戳
    val metadataLiveData by lazy { MutableLiveData<String>() }//元数据 数据
    /**
     * Loading progress as a percentage: 10 once the action file arrives, intermediate values while
     * a zip downloads, and 100 when the question bean is ready.
     */
    val startLiveData by lazy { MutableLiveData<Int>() }
    val socketLiveData by lazy { MutableLiveData<WSResultBean>() }
    val liveActionLiveData by lazy { MutableLiveData<LiveQuestionBean>() }
    /**
     * Codes posted by path: 1 action-file fetch failed, 2 zip download or unzip failed, 5 socket
     * retries used up, 6 start-study failed three times, 12 empty action URL, 100 no network on
     * reconnect, 105 server tag 105.
     */
    val liveErrorLiveData by lazy { MutableLiveData<Int>() }
    /**
     * Receives the taskId as soon as the start-study call returns.
     */
    val actionProgressLiveData by lazy { MutableLiveData<Int>() }
    val liveScoreRankLiveData by lazy { MutableLiveData<LiveScoreBean>() }
    val liveVoteRankLiveData by lazy { MutableLiveData<LiveVoteBean>() }


    /**
     * Receives the uid of a remote user once its first video frame is decoded, so the UI can call
     * setupRemoteVideo for it.
     */
    interface OnAgoraListener{
        fun onRemoteVideoReady(uid:Int)
    }

    /**
     * Holds the view model weakly so queued delayed messages do not keep it reachable. The
     * no-argument Handler constructor binds to the Looper of the thread that creates the view
     * model, and every message runs there.
     */
    class MyHandler(viewModel:LiveRoomVM) : Handler(){
        private val viewModelRef = WeakReference(viewModel)

        override fun handleMessage(msg: Message) {
            // If the view model has already been collected, the message is dropped.
            viewModelRef.get()?.run {
                when (msg.what) {
                    MSG_COUNTDOWN -> {
                        //时间戳增加 1s
                        countDown()
                    }
                    // The same what code starts the first heartbeat after login and drives every
                    // later beat, because socketHeart reschedules it.
                    MSG_LOGIN_SUCCESS -> {
                        socketHeart()
                    }
                    MSG_LOGIN_TIMEOUT -> {
                        loginTimeout()
                    }
                    // Each heartbeat reply queues this socketCloseTime seconds ahead, so it fires
                    // only when replies stop arriving.
                    MSG_HEARTBEAT_TIMEOUT -> {
                        //未收到心跳反馈，重新连接
                        retryConnect()
                    }
                    MSG_RECONNECT ->{
                        reconnect()
                    }
                }
            }
        }
    }

    /**
     * socket服务器登录
     */
    @SuppressLint("CheckResult")
    private fun socketLogin(){
        // Sends tag 101 with the common fields, then starts a 15-second login watchdog. A tag 101
        // reply or a socket failure cancels it. If building or sending throws, the exception is
        // printed and the watchdog is never scheduled.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 101)
            addCommonParams(jsonObject)
            wsClient?.send(jsonObject.toString())
            // The logged copy is rebuilt from the string with accessToken removed; the sent string
            // still carries it.
            Logger.d("----> 发送 ${JSONObject(jsonObject.toString()).apply { remove("accessToken") }}")
            //socket服务器链接超时 15s
            handler.sendEmptyMessageDelayed(MSG_LOGIN_TIMEOUT,15*1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 退出登陆
     */
    private fun socketLogout(){
        // Sends tag 102. exitRoom calls it only after classEnded is true, so any later socket
        // failure is ignored.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 102)
            addCommonParams(jsonObject)
            wsClient?.send(jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 请求学生人数
     */
    private fun socketStudentCnt(){
        // Sends tag 6003 with only the common fields; the reply arrives through handleSocketMsg
        // and socketLiveData like any other message.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 6003)
            addCommonParams(jsonObject)
            Logger.d("----> 发送 ${JSONObject(jsonObject.toString()).apply { remove("accessToken") }}")
            wsClient?.send(jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 终止一切链接
     */
    private fun stopAllConnect() {
        // Leaves the video channel and stops the socket but keeps the handler loops, the engine
        // and the listeners; only onCleared releases those.
        rtcEngine?.leaveChannel()
        wsClient?.stopConnect()
    }

    /**
     * 退出直播间
     */
    fun exitRoom(){
        // classEnded is set before logout so that onFailure ignores later socket failures instead
        // of reconnecting.
        classEnded=true
        socketLogout()
    }

    /**
     * 直播中请求鲜花数量
     */
    private fun socketGetFlowerCnt(){
        // Sends tag 6002 with only the common fields.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 6002)
            addCommonParams(jsonObject)
            Logger.d("----> 发送 ${JSONObject(jsonObject.toString()).apply { remove("accessToken") }}")
            wsClient?.send(jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 发送心跳包
     */
    private fun socketHeart() {
        // Sends tag 11 and schedules the next call heartInterval seconds later, forming a loop
        // that runs until the handler's messages are removed; with heartInterval 15, a beat goes
        // out every 15000 ms. If the send throws, the reschedule is skipped and the loop stops.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 11)
            addCommonParams(jsonObject)
            wsClient?.send(jsonObject.toString())
            handler.sendEmptyMessageDelayed(MSG_LOGIN_SUCCESS, (heartInterval * 1000).toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 开始学习
     */
    private fun requestClassStart() {
        // Posts the room ids to startLiveStudy on the IO dispatcher, stores and publishes taskId,
        // then fetches the action file. On failure the call repeats itself: failures raise
        // retryCount from 1 to 2 and 3 with retries, and the third failure makes it 4, which posts
        // error 6 and logs instead. At most three attempts are made.
        launchOnMainTryCatch({
            val startLiveBean = launchOnIO {
                val params = mutableMapOf<String, Any>()
                params["classSchId"] = classSchId
                params["classCampId"] = classCampId
                params["courseDetailId"] = courseDetailId
                params["isLive"] = isLive
                params["roomId"] = roomId
                ACZRetrofitClient.apiService.startLiveStudy(params.toJsonRequestBody())
                    .awaitData()
            }
            // taskId is stored before the action file is fetched, so requestClassEnd and the rank
            // requests see it.
            taskId = startLiveBean.taskId
            actionProgressLiveData.postValue(taskId)
            getActionFile()
        }, { e ->
            retryCount++
            if (retryCount > 3) {
                liveErrorLiveData.postValue(6)
                ErrorLogUtil.saveErrorLog(
                    3,
                    30005,
                    "调用开始学习接口失败",
                    "courseDetailId=$courseDetailId",
                    courseDetailId = courseDetailId
                )
            } else
                requestClassStart()
        })
    }


    /**
     * Removing every queued message first stops the clock, heartbeat, watchdog and reconnect
     * loops. The engine event handler is detached before the channel is left and the static engine
     * destroyed. The NetDetectManager singleton is cleared so it no longer holds this view model's
     * listeners.
     */
    override fun onCleared() {
        super.onCleared()
        Logger.i("---> onCleared")
        handler.removeCallbacksAndMessages(null)
        rtcEngine?.run {
            removeHandler(rtcEventHandler)
            rtcEventHandler = null
            leaveChannel()
            RtcEngine.destroy()
        }
        wsClient?.stopConnect()
        listener=null
        wsStatusListener=null
        roomInfoListener=null
        NetDetectManager.getInstance().setLogListener(null)
        NetDetectManager.getInstance().setRoomInfoListener(null)
    }


    /**
     * Publishes the next second, then advances the field so both agree; a seeded timestamp of
     * 1000000 yields 1001000, 1002000 and so on. The message reschedules itself, and loginSuccess
     * removes pending ticks before starting one, so a second login does not run two chains.
     */
    private fun countDown() {
        countDownLiveData.postValue(curTimeStamp + 1000)
        curTimeStamp += 1000
        val message = handler.obtainMessage(MSG_COUNTDOWN)
        handler.sendMessageDelayed(message, 1000)
    }


    /**
     * Fetches the action JSON asynchronously through Retrofit's enqueue. Any response, even one
     * with a null body, posts 10; a null body then stops there. A bean without resourceUrl is
     * ready at once; otherwise its resources are downloaded first. A transport failure posts error
     * 1 and logs it.
     */
    private fun getActionFile() {
        ACZRetrofitClient.apiService.fetchUrl(actionUrl)
            .enqueue(object : Callback<LiveQuestionBean> {
                override fun onFailure(call: Call<LiveQuestionBean>, t: Throwable) {
                    liveErrorLiveData.postValue(1)
                    ErrorLogUtil.saveErrorLog(
                        3,
                        30001,
                        "下载 json 失败",
                        "courseDetailId=$courseDetailId",
                        courseDetailId = courseDetailId
                    )
                }

                override fun onResponse(
                    call: Call<LiveQuestionBean>,
                    response: retrofit2.Response<LiveQuestionBean>
                ) {
                    val body = response.body()
                    startLiveData.postValue(10)
                    body?.run {
                        if (resourceUrl == null) {
                            startLiveData.postValue(100)
                            liveActionLiveData.postValue(this)
                        } else
                            downloadResource(resourceUrl!!, this)
                    }
                }
            })
    }

    /**
     * Heartbeat-timeout path; it reconnects exactly as a manual reconnect does.
     */
    private fun retryConnect(){
        reconnect()
    }

    /**
     * Builds the event handler first because RtcEngine.create takes it, then configures the engine
     * for live broadcasting with video enabled. If creation or setup throws, the exception is
     * printed; rtcEngine may stay null, and every later engine call becomes a no-op.
     */
    private fun initAgora() {
        rtcEventHandler = object : IRtcEngineEventHandler() {
            override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                Logger.i("---> onRejoinChannelSuccess $channel $uid")
            }

            override fun onUserMuteVideo(uid: Int, muted: Boolean) {

            }

            override fun onRemoteVideoStats(stats: RemoteVideoStats?) {

            }

            override fun onAudioVolumeIndication(speakers: Array<out AudioVolumeInfo>?, totalVolume: Int) {

            }

            override fun onLeaveChannel(stats: RtcStats?) {

            }

            override fun onLastmileQuality(quality: Int) {

            }

            override fun onError(err: Int) {
                Logger.i("---> onError $err")
                ErrorLogUtil.saveErrorLog(
                        5,
                        50001,
                        "($err)",
                        "courseDetailId=$courseDetailId",
                        courseDetailId = courseDetailId
                )
            }

            override fun onRtcStats(stats: RtcStats?) {

            }

            override fun onWarning(warn: Int) {
                Logger.i("---> onWarning $warn")
            }

            override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                Logger.i("---> onJoinChannelSuccess $channel $uid")
            }

            /**
             * 接收远端视频
             */
            override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
                Logger.i("---> onFirstRemoteVideoDecoded")
                listener?.onRemoteVideoReady(uid)
            }

            /**
             * 网络质量
             */
            override fun onNetworkQuality(userId: Int, txQuality: Int, rxQuality: Int) {
                // Only samples with both values at most 6 and userId 0 are kept. Once a window
                // holds seven entries, the oldest of each list is removed before adding, so a new
                // sample leaves the count at seven.
                if (txQuality <= 6 && rxQuality <= 6 && userId == 0) {
                    val list = if (rxQualityCache.size >= 7) {
                        rxQualityCache.removeAt(0)
                        txQualityCache.removeAt(0)
                        Pair(rxQualityCache, txQualityCache)
                    } else {
                        Pair(rxQualityCache, txQualityCache)
                    }
                    list.first.add(txQuality)
                    list.second.add(rxQuality)
                }
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                Logger.i("---> onUserJoined $uid")
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                Logger.i("---> onUserOffline $uid")
            }

            override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {

            }
        }

        try {
            // Uses the application context and the current Agora app id, and writes the SDK log
            // into the external cache directory.
            rtcEngine = RtcEngine.create(
                ACZApplication.application,
                AppEndpoint.AGORA_ID.current,
                rtcEventHandler
            )
            rtcEngine?.run {
                setLogFile("${ACZApplication.application.externalCacheDir}" + File.separator + "agorasdk.log")
                //直播模式
                setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
                //开启视频
                enableVideo()
                //视频分辨率
                setVideoEncoderConfiguration(
                    VideoEncoderConfiguration(
                        VideoEncoderConfiguration.VD_320x240,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                        0,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                    )
                )
                // In the audience role this client receives the host's streams and does not
                // publish its own.
                setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
                setParameters("{\"che.audio.enable.aec\":true}")
                //音频录制
                setRecordingAudioFrameParameters(16000, 1, 0, 1024)
                //接收媒体元数据
                registerMediaMetadataObserver(object : IMetadataObserver {
                    override fun onReadyToSendMetadata(timestampMs: Long): ByteArray {
                        return byteArrayOf()
                    }

                    override fun getMaxMetadataSize(): Int {
                        return 0
                    }

                    override fun onMetadataReceived(buffer: ByteArray?, uid: Int, timestampMs: Long) {
                        // Kotlin's String(ByteArray) decodes as UTF-8; the text is logged and
                        // posted to metadataLiveData.
                        val result = String(buffer!!)
                        Logger.i("-----> onMetadataReceived $result")
                        metadataLiveData.postValue(result)
                    }

                }, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * OkHttp logs full bodies through Logger and pings every 15 seconds. WSClient auto-reconnect
     * is off, so reconnects come only from the handler's MSG_RECONNECT and heartbeat watchdog.
     * Opening the socket is left to startConnect.
     */
    private fun initSocket() {
        val httpLoggingInterceptor =
            HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> Logger.i(message) })
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        val okHttpClient = OkHttpClient().newBuilder()
            .addInterceptor(httpLoggingInterceptor)
            .pingInterval(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
        wsClient= WSClient.Builder(ACZApplication.application)
            .client(okHttpClient)
            .autoReconnect(false)
            .url(AppEndpoint.SOCKET_SERVER.current)
            .build()
        wsStatusListener = object : WsStatusListener {
            // Login is sent as soon as the socket opens, including after each reconnect.
            override fun onOpen(response: Response?) {
                socketLogin()
            }

            override fun onFailure(t: Throwable?, response: Response?) {
                // Failures after the class ended are ignored. Otherwise pending login-timeout and
                // reconnect messages are removed, so at most one reconnect is queued. With
                // reconnectLimit 3, the first three consecutive failures each schedule a reconnect
                // socketRetryInterval seconds later (10 by default); the fourth resets the count
                // to 0, posts error 5 and stops. A successful login also resets the count.
                if(classEnded)
                    return
                Logger.i("---> onFailure")
                handler.removeMessages(MSG_LOGIN_TIMEOUT)
                handler.removeMessages(MSG_RECONNECT)
                if (socketRetryCount >= reconnectLimit) {
                    socketRetryCount = 0
                    showErrorUI(5, "")
                        ErrorLogUtil.saveErrorLog(
                            3,
                            30014,
                            "Socket重连失败",
                            "courseDetailId=$courseDetailId",
                            courseDetailId = courseDetailId
                        )
                } else {
                    ++socketRetryCount
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT, socketRetryInterval * 1000L)
                    ErrorLogUtil.saveErrorLog(
                        3,
                        30004,
                        "Socket断开连接报错",
                        "courseDetailId=$courseDetailId",
                        courseDetailId = courseDetailId
                    )
                }
            }

            override fun onClosed(code: Int, reason: String?) {
                Logger.i("WebSocket onClosed code= $code; reason= $reason")

            }

            override fun onClosing(code: Int, reason: String?) {
                Logger.i("WebSocket onClosing code= $code; reason= $reason")

            }

            override fun onMessage(text: String?) {
                // Null text frames are dropped.
                if (text != null) {
                    handleSocketMsg(text)
                }
            }

            override fun onMessage(bytes: ByteString?) {

            }

            override fun onReconnect() {
                Logger.i("WebSocket onReconnect ")
            }

        }
        wsClient?.setListener(wsStatusListener!!)
    }

    /**
     * Applies the login reply. It adopts the server heartbeat interval and starts the heartbeat at
     * once, removing any pending beat so only one loop runs. It copies the close time and
     * reconnect limit, joins the video channel if class has begun (roomId as channel name, user id
     * as uid), and restarts the clock from the server timestamp.
     */
    private fun loginSuccess(){
        wsResultBean?.run {
            heartInterval = heartbeatInterval
            handler.removeMessages(MSG_LOGIN_SUCCESS)
            handler.sendEmptyMessage(MSG_LOGIN_SUCCESS)
            //是否已上课
            classStarted = isClassStarted
            this@LiveRoomVM.socketCloseTime = socketCloseTime
            reconnectLimit = reconnect
            // Latency is seeded with the interval (in ms) until two heartbeat replies have been measured.
            heartLatency = heartInterval * 1000
            if (classStarted) {
                rtcEngine?.joinChannel(null, this@LiveRoomVM.roomId.toString(), null, UserSession.userId.toInt())
            }
            curTimeStamp = currentTimestamp
            handler.removeMessages(MSG_COUNTDOWN)
            val message = handler.obtainMessage(MSG_COUNTDOWN)
            handler.sendMessageDelayed(message, 1000)
        }
    }


    private fun loginTimeout(){
    }

    /**
     * Registers only once; later calls keep the first listener. The getters return the cache lists
     * themselves, not copies: download delays come from txQualityCache, upload delays from
     * rxQualityCache, and the heartbeat value is heartLatency in milliseconds.
     */
    fun initNetDetect(){
        if (roomInfoListener == null) {
            roomInfoListener = object : NetDetectManager.RoomInfoListener {
                override fun getDownloadDelays(): ArrayList<Int> {
                    return txQualityCache
                }

                override fun getHeartbeatInterval(): Int {
                    return heartLatency
                }

                override fun getUploadDelays(): ArrayList<Int> {
                    return rxQualityCache
                }

            }
            NetDetectManager.getInstance().setRoomInfoListener(roomInfoListener)
        }
    }

    fun isClassStartedValue() = classStarted

    /**
     * Reached from a delayed MSG_RECONNECT, the heartbeat watchdog or an outside caller. Without
     * network it posts error 100 and does not try to connect.
     */
    fun reconnect() {
        hasLogin = true
        if(!NetworkUtils.isConnected()){
            showErrorUI(100, "")
        } else{
            wsClient?.connect()
        }
    }

    /**
     * Runs only after start-study has produced a taskId. It sends the room ids plus taskId to
     * endLiveStudy from a coroutine on Main; any exception is discarded, so the caller gets no
     * result.
     */
    fun requestClassEnd(){
        if (taskId > 0) {
            launchCoroutine(Dispatchers.Main) {
                try {
                    val params = mutableMapOf<String, Any>()
                    params["classSchId"] = classSchId
                    params["classCampId"] = classCampId
                    params["courseDetailId"] = courseDetailId
                    params["isLive"] = isLive
                    params["roomId"] = roomId
                    params["taskId"] = taskId
                    ACZRetrofitClient.apiService.endLiveStudy(params.toJsonRequestBody())
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Opens the socket, whose onOpen sends the login, and starts network detection for this room.
     * If init has not run, wsClient is null and nothing connects.
     */
    fun startConnect(){
        Logger.i("---> 开始Socket连接")
        wsClient?.open()
        NetDetectManager.getInstance().startDetect(roomId, courseDetailId)
    }

    /**
     * Changes only the flag; joining the channel happens only in loginSuccess and on tag 5001.
     */
    fun setClassStarted(t:Boolean){
        classStarted=t
    }

    /**
     * Creates a renderer view and binds uid's stream to it in hidden mode, which crops to fill.
     * With a null engine the view is returned unbound.
     */
    fun setupRemoteVideo(uid: Int): SurfaceView {
        return RtcEngine.CreateRendererView(ACZApplication.application).also { view ->
            rtcEngine?.setupRemoteVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid))
        }
    }

    /**
     * Tag 6001 with a count field added to the common fields; socketAddFlower below builds the
     * same shape with tag 6004.
     */
    fun socketSendFlower(count: Int) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 6001)
            jsonObject.put("count", count)
            addCommonParams(jsonObject)
            Logger.d("----> 发送 ${JSONObject(jsonObject.toString()).apply { remove("accessToken") }}")
            wsClient?.send(jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun socketAddFlower(count: Int) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("msgTag", 6004)
            jsonObject.put("count", count)
            addCommonParams(jsonObject)
            Logger.d("----> 发送 ${JSONObject(jsonObject.toString()).apply { remove("accessToken") }}")
            wsClient?.send(jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * questionId goes both as the first argument and inside the parameter map, together with the
     * room ids and taskId; the result is posted to liveVoteRankLiveData.
     */
    fun requestVoteRank(questionId: Int){
        launchOnMain {
            val voteBean = launchOnIO {
                val params = mutableMapOf<String, Any>()
                params["questionId"]=questionId
                params["classSchId"]=classSchId
                params["classCampId"]=classCampId
                params["courseDetailId"]=courseDetailId
                params["isLive"]=isLive
                params["roomId"]=roomId
                params["taskId"]=taskId
                ACZRetrofitClient.apiService.getQuestionVoting(questionId,params).awaitData()
            }
            liveVoteRankLiveData.postValue(voteBean)
        }
    }

    /**
     * Same request shape as requestVoteRank, sent to getLiveScore, with the score bean posted to
     * liveScoreRankLiveData.
     */
    fun requestScoreRank(questionId: Int){
        launchOnMain {
            val voteBean = launchOnIO {
                val params = mutableMapOf<String, Any>()
                params["questionId"]=questionId
                params["classSchId"]=classSchId
                params["classCampId"]=classCampId
                params["courseDetailId"]=courseDetailId
                params["isLive"]=isLive
                params["roomId"]=roomId
                params["taskId"]=taskId
                ACZRetrofitClient.apiService.getLiveScore(questionId,params).awaitData()
            }
            liveScoreRankLiveData.postValue(voteBean)
        }
    }


    /**
     * Handler what codes; they only need to differ from each other. MSG_LOGIN_SUCCESS also serves
     * as the recurring heartbeat tick.
     */
    companion object {
        const val MSG_LOGIN_SUCCESS = 101
        const val MSG_LOGIN_TIMEOUT = 102
        const val MSG_HEARTBEAT_TIMEOUT = 103
        const val MSG_RECONNECT = 104
        const val MSG_COUNTDOWN = 100
    }


    /**
     * The listener is stored before initAgora, so early video callbacks can reach it. initSocket
     * only builds the client; startConnect opens it.
     */
    fun init(listener: OnAgoraListener) {
        this.listener=listener
        initSocket()
        initAgora()
        initNetDetect()
    }

    /**
     * Must run before startConnect and start, which copy these ids into socket messages, network
     * detection and HTTP requests. test is only passed on to the rank screen.
     */
    fun initParam(
            classSchId: Int,
            classCampId: Int,
            courseDetailId: Int,
            roomId: Int,
            live: Int,
            test: Boolean = false
    ) {
        this.classSchId = classSchId
        this.classCampId = classCampId
        this.courseDetailId = courseDetailId
        this.roomId = roomId
        isLive = live
        isTest = test
    }

    /**
     * Loading entry point: an empty URL posts error 12 and makes no request; otherwise start-study
     * runs and then fetches the action file from this URL.
     */
    fun start(actionUrl: String) {
        this.actionUrl=actionUrl
        if (this.actionUrl.isEmpty()) {
            showErrorUI(12, "ActionUrl未空")
        } else {
            requestClassStart()
        }
    }

    /**
     * 下载资源
     */
    private fun downloadResource(resourceUrl:String,questionBean: LiveQuestionBean){
        // Resources go under TV_RESOURCE_DIR plus "/" plus courseDetailId; course 42 uses
        // TV_RESOURCE_DIR + "/42". downloadFiles is awaited on IO before the bean's URLs are
        // pointed at that folder, so the bean is posted only after it returns.
        val questionFolderPath = PathConst.TV_RESOURCE_DIR + "/" + courseDetailId
        launchOnMain {
            val fileResultList = FileUtils.parserResourceUrl(resourceUrl)
            launchOnIO { FileUtils.downloadFiles(
                questionFolderPath,
                fileResultList
            ) }
            questionBean.setResourceUrl(questionFolderPath, fileResultList)
            startLiveData.postValue(100)
            liveActionLiveData.postValue(questionBean)
        }
    }


    private fun showErrorUI(type: Int, msg: String?) {
        // Only the type reaches the UI; msg is not used.
        liveErrorLiveData.postValue(type)
    }

    @Throws(JSONException::class)
    private fun addCommonParams(jsonObject: JSONObject) {
        jsonObject.put("accessToken", UserSession.accessToken)
        jsonObject.put("userId", UserSession.userId)
        jsonObject.put("roomId", roomId)
        jsonObject.put("classSchId", classSchId)
        jsonObject.put("classCampId", classCampId)
        jsonObject.put("platform", "ANDROID")
        jsonObject.put("role", "STUDENT")
        jsonObject.put("source", "CLIENT")
        jsonObject.put("device", Build.BRAND + "-" + Build.MODEL)
        jsonObject.put("timestamp", System.currentTimeMillis() / 1000)
        jsonObject.put("uuid", UUID.randomUUID().toString().replace("-", ""))
    }

    /**
     * Passes the room ids, taskId and test flag to LiveRankActivity. The request code -1 is
     * negative, so no result is delivered, and the current activity finishes right after.
     */
    fun goRankActivity(act: Activity){
        val bundle = bundleOf(
            "class_room_id" to roomId,
            "class_sch_id" to classSchId,
            "class_camp_id" to classCampId,
            "course_detail_Id" to courseDetailId,
            "class_task_id" to taskId,
            "class_is_test" to isTest
        )
        val intent = Intent(act, LiveRankActivity::class.java)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        act.startActivityForResult(intent, -1)
        act.finish()
    }

    private fun handleSocketMsg(text: String) {
        // Messages with errorCode 0, or with no errorCode because optInt then returns 0, are
        // parsed into wsResultBean, posted to socketLiveData and dispatched by tag; others go to
        // handleErrorMsg. Heartbeat replies are not logged. Any exception is printed and the
        // message dropped.
        try {
            val json = JSONObject(text)
            if (json.optInt("msgTag") != 11) {
                Logger.i("----> 接收 $text")
            }
            if (json.optInt("errorCode") == 0) {
                wsResultBean = Gson().fromJson(text, WSResultBean::class.java)?:return
                socketLiveData.postValue(wsResultBean)
                when (wsResultBean!!.msgTag) {
                    // Login accepted: the failure count is reset and the login watchdog and any
                    // queued reconnect are cancelled before the reply is applied.
                    101 -> {
                        socketRetryCount = 0
                        handler.removeMessages(MSG_LOGIN_TIMEOUT)
                        handler.removeMessages(MSG_RECONNECT)
                        loginSuccess()
                    }
                    102, 104 -> {
                        //断开连接
                    }
                    105 ->{
                        showErrorUI(105, wsResultBean?.msg)
                    }
                    11 -> {
                        // The first reply only records the time; later ones measure the gap since
                        // the previous reply. Replies at 30000 and 45000 ms give 15000.
                        if(lastHeartTime>0){
                            heartLatency= (System.currentTimeMillis()-lastHeartTime).toInt();
                        }
                        lastHeartTime = System.currentTimeMillis()
                        //收到心跳消息，表明服务器与客户端连接正常
                        handler.removeMessages(MSG_HEARTBEAT_TIMEOUT)
                        // Each reply pushes the watchdog socketCloseTime seconds ahead; with 60, a
                        // reconnect fires only after 60 s with no reply.
                        if (socketCloseTime > 0) {
                            handler.sendEmptyMessageDelayed(
                                MSG_HEARTBEAT_TIMEOUT,
                                socketCloseTime * 1000L
                            )
                        }
                    }
                    5001 -> {//开始上课
                        // Same join as in loginSuccess, for a class that starts while the student
                        // is already logged in.
                        rtcEngine?.joinChannel(
                            null,
                            "$roomId".toString(),
                            null,
                            UserSession.userId.toInt()
                        )
                        classStarted = true
                    }
                    5002 -> {
                        // The class is marked ended first, so a socket failure during shutdown
                        // does not reconnect; then the end of study is reported.
                        classEnded = true
                        requestClassEnd()
                    }
                }
            } else {
                handleErrorMsg(text)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleErrorMsg(msg:String){
    }

    /**
     * Single-zip download path. Progress p maps to 10 + 0.88p, so 50 gives 54. On completion the
     * file is unzipped into dirPath; an IOException posts error 2 and is logged, and progress 100
     * and the bean are posted in both cases. A download error posts error 2 and logs it without
     * posting the bean.
     */
    private fun downloadResource(dirPath: String, fileName: String, bean: LiveQuestionBean) {
        launchOnMain {
            withContext(Dispatchers.IO) {
                DownloadUtils.downloadFile(
                    dirPath,
                    fileName,
                    progressUpdateBlock = {
                        withContext(Dispatchers.Main) {
                            // Download progress is shown in the 10..98 range
                            startLiveData.postValue((10 + 0.88f * it).toInt())
                        }
                    },
                    completeBlock = {
                        try {
                            FileUtils.unzip(it, dirPath)
                        } catch (e: IOException) {
                            liveErrorLiveData.postValue(2)
                            ErrorLogUtil.saveErrorLog(
                                3,
                                30002,
                                "zip 解压失败",
                                "courseDetailId=$courseDetailId",
                                courseDetailId = courseDetailId
                            )
                        }
                        withContext(Dispatchers.Main) {
                            startLiveData.postValue(100)
                            liveActionLiveData.postValue(bean)
                        }
                    },
                    errorBlock = {
                        withContext(Dispatchers.Main) {
                            liveErrorLiveData.postValue(2)
                            ErrorLogUtil.saveErrorLog(
                                3,
                                30002,
                                "下载 zip 失败",
                                "courseDetailId=$courseDetailId",
                                courseDetailId = courseDetailId
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Forwards each OkHttp log line to Logger.log.
     */
    object HttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Logger.log(message)
        }
    }
}
