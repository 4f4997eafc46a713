package com.melledor.common.socket

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stand-in for the class socket client (a WebSocket to AppEndpoint.SOCKET_SERVER in the real app).
 * The server stand-in (stubs/stubserver, a JDK HttpServer) has no WebSocket, so this is the smaller
 * working form: the WebSocket client's shape (Builder, open/connect/send/stopConnect and the
 * WsStatusListener callbacks on the main thread) over plain HTTP to the same address (ws -> http).
 * open()/connect() asks the server for a session ("POST <url>/open" gives {"sid":...}), send() posts
 * one message ("POST <url>/<sid>"), and a poll every second ("POST <url>/<sid>" without a body)
 * fetches what the server pushed meanwhile; each reply is a JSON array of messages, handed to
 * onMessage one per main-loop turn (so a LiveData posted for one is delivered before the next). A failed request or an unknown session counts as a broken connection: onFailure, and
 * the polling stops (with autoReconnect a new session is opened after 10 s).
 */
class WSClient private constructor(builder: Builder) {

    private val client: OkHttpClient = builder.client ?: OkHttpClient()
    private val autoReconnect = builder.autoReconnect
    private val httpUrl = builder.url.replaceFirst(Regex("^ws"), "http").trimEnd('/')
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: WsStatusListener? = null
    @Volatile
    private var sid: String? = null
    @Volatile
    private var connecting = false
    private val pollAction = Runnable { post(null) }
    private val inbox = ConcurrentLinkedQueue<Pair<String, String>>()
    private val delivering = AtomicBoolean(false)
    private val deliverAction = object : Runnable {
        override fun run() {
            inbox.poll()?.let { (id, message) -> if (sid == id) listener?.onMessage(message) }
            if (inbox.isNotEmpty()) {
                mainHandler.post(this)
            } else {
                delivering.set(false)
                if (inbox.isNotEmpty() && delivering.compareAndSet(false, true)) mainHandler.post(this)
            }
        }
    }
    private val reconnectAction = Runnable {
        listener?.onReconnect()
        connect()
    }

    class Builder(context: Context) {
        internal var client: OkHttpClient? = null
        internal var autoReconnect = true
        internal var url = ""

        fun client(client: OkHttpClient) = apply { this.client = client }

        fun autoReconnect(autoReconnect: Boolean) = apply { this.autoReconnect = autoReconnect }

        fun url(url: String) = apply { this.url = url }

        fun build() = WSClient(this)
    }

    fun setListener(listener: WsStatusListener) {
        this.listener = listener
    }

    fun isConnected() = sid != null

    /** First connect. */
    fun open() = connect()

    /** Opens a new session unless one is open or opening; onOpen follows. */
    fun connect() {
        if (sid != null || connecting) return
        connecting = true
        mainHandler.removeCallbacks(reconnectAction)
        call("$httpUrl/open", "") { response, body ->
            sid = JSONObject(body).getString("sid")
            connecting = false
            mainHandler.post { listener?.onOpen(response) }
            mainHandler.postDelayed(pollAction, POLL_MS)
        }
    }

    /** Sends one text message; false when no session is open. */
    fun send(text: String): Boolean {
        if (sid == null) return false
        post(text)
        return true
    }

    /** Closes the session normally (code 1000); no reconnect follows. */
    fun stopConnect() {
        val id = sid ?: return
        sid = null
        mainHandler.removeCallbacks(pollAction)
        mainHandler.removeCallbacks(reconnectAction)
        client.newCall(Request.Builder().url("$httpUrl/$id/close").post(body("")).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
        mainHandler.post {
            listener?.onClosing(1000, "normal close")
            listener?.onClosed(1000, "normal close")
        }
    }

    /** A message (or, with null, a poll); the reply's messages go to onMessage. */
    private fun post(text: String?) {
        val id = sid ?: return
        call("$httpUrl/$id", text ?: "") { _, body ->
            if (sid != id) return@call
            val messages = JSONArray(body)
            for (i in 0 until messages.length()) {
                inbox.add(id to messages.get(i).toString())
            }
            if (inbox.isNotEmpty() && delivering.compareAndSet(false, true)) mainHandler.post(deliverAction)
            if (text == null) {
                mainHandler.removeCallbacks(pollAction)
                mainHandler.postDelayed(pollAction, POLL_MS)
            }
        }
    }

    private fun call(url: String, text: String, onBody: (Response, String) -> Unit) {
        client.newCall(Request.Builder().url(url).post(body(text)).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fail(e, null)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body()?.string() ?: ""
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()} $body")
                    onBody(response, body)
                } catch (e: Exception) {
                    fail(e, response)
                } finally {
                    response.close()
                }
            }
        })
    }

    private fun fail(t: Throwable, response: Response?) {
        if (sid == null && !connecting) return
        sid = null
        connecting = false
        mainHandler.removeCallbacks(pollAction)
        mainHandler.post { listener?.onFailure(t, response) }
        if (autoReconnect) {
            mainHandler.postDelayed(reconnectAction, RECONNECT_MS)
        }
    }

    private fun body(text: String) = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text)

    companion object {
        private const val POLL_MS = 1000L
        private const val RECONNECT_MS = 10_000L
    }
}
