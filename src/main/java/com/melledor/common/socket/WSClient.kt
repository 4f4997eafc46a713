/*
 * Keeps at most one open or opening WebSocket and hands every event to one WsStatusListener on the
 * main thread. OkHttp calls SocketListener on its own threads; each callback checks that its
 * socket is still current, updates webSocket and connected, and queues the listener call with
 * deliver. Set the listener before open, since a queued block that runs while listener is null
 * reaches no one.
 */
package com.melledor.common.socket

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The class socket: a WebSocket to AppEndpoint.SOCKET_SERVER on OkHttp. The WsStatusListener callbacks
 * run on the main thread in the order the socket gave them, one per main-loop turn (so a LiveData posted
 * for one message is delivered before the next). After a failure, a new connection follows in 10 s when
 * autoReconnect is set; stopConnect closes normally (code 1000) and no reconnect follows.
 */
class WSClient private constructor(builder: Builder) {

    private val client: OkHttpClient = builder.client ?: OkHttpClient()
    private val autoReconnect = builder.autoReconnect
    private val url = builder.url
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: WsStatusListener? = null
    /**
     * Null means no connection is open or opening; connect starts one only when it is null.
     * Volatile because OkHttp threads and the caller's thread both read and write it.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * True only from the current socket's onOpen until its close or failure, so send returns false
     * during the handshake.
     */
    @Volatile
    private var connected = false
    /**
     * Listener calls waiting for the main thread, in arrival order; OkHttp threads add while the
     * main thread polls.
     */
    private val inbox = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * True while deliverAction is posted or running, so deliver posts it once rather than once per
     * message.
     */
    private val delivering = AtomicBoolean(false)
    private val deliverAction = object : Runnable {
        override fun run() {
            inbox.poll()?.invoke()
            if (inbox.isNotEmpty()) {
                mainHandler.post(this)
            } else {
                // Re-checking after clearing the flag catches a block added between the isNotEmpty
                // test and set(false): its deliver saw delivering still true and posted nothing,
                // so without this check it would wait for the next message. compareAndSet stops a
                // deliver in the same window from posting a second copy.
                delivering.set(false)
                if (inbox.isNotEmpty() && delivering.compareAndSet(false, true)) mainHandler.post(this)
            }
        }
    }
    /**
     * Runs on the main thread 10 s after a failure; connect removes it, so a manual connect in the
     * meantime cancels it.
     */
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

    fun isConnected() = connected

    /** First connect. */
    fun open() = connect()

    /** Opens a new connection unless one is open or opening; onOpen follows. */
    fun connect() {
        // A socket that is still opening also counts, so repeated calls during the handshake do
        // not start a second one.
        if (webSocket != null) return
        mainHandler.removeCallbacks(reconnectAction)
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), SocketListener())
    }

    /** Sends one text message; false when no connection is open. */
    fun send(text: String): Boolean = connected && webSocket?.send(text) == true

    /** Closes the connection normally (code 1000); no reconnect follows. */
    fun stopConnect() {
        mainHandler.removeCallbacks(reconnectAction)
        val socket = webSocket ?: return
        // Clearing webSocket before close makes this socket no longer current, so its later
        // onFailure schedules no reconnect and its onClosed leaves the fields alone.
        webSocket = null
        connected = false
        socket.close(1000, "normal close")
    }

    /** Hands [block] to the main thread after the callbacks before it. */
    private fun deliver(block: () -> Unit) {
        inbox.add(block)
        if (delivering.compareAndSet(false, true)) mainHandler.post(deliverAction)
    }

    /** One connection's callbacks; those of a connection that was closed or replaced only reach onClosing/onClosed. */
    private inner class SocketListener : WebSocketListener() {
        private fun current(socket: WebSocket) = webSocket === socket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!current(webSocket)) return
            connected = true
            deliver { listener?.onOpen(response) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (current(webSocket)) deliver { listener?.onMessage(text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (current(webSocket)) deliver { listener?.onMessage(bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close so the handshake completes and onClosed follows; this runs
            // even for sockets that are no longer current.
            webSocket.close(1000, null)
            deliver { listener?.onClosing(code, reason) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (current(webSocket)) {
                this@WSClient.webSocket = null
                connected = false
            }
            deliver { listener?.onClosed(code, reason) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!current(webSocket)) return
            this@WSClient.webSocket = null
            connected = false
            deliver { listener?.onFailure(t, response) }
            // Only a failure schedules a reconnect; a close the server starts ends in onClosed and
            // leaves the client unconnected until connect is called.
            if (autoReconnect) mainHandler.postDelayed(reconnectAction, RECONNECT_MS)
        }
    }

    companion object {
        private const val RECONNECT_MS = 10_000L
    }
}
