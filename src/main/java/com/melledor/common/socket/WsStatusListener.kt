/*
 * Lists the events a WebSocket client reports, from open through text or binary messages and
 * reconnects to closing, closed and failure.
 */
package com.melledor.common.socket

import okhttp3.Response
import okio.ByteString

/**
 * Callbacks of a WSClient connection, delivered on the main thread.
 */
interface WsStatusListener {
    fun onOpen(response: Response?)

    fun onMessage(text: String?)

    fun onMessage(bytes: ByteString?)

    fun onReconnect()

    fun onClosing(code: Int, reason: String?)

    fun onClosed(code: Int, reason: String?)

    fun onFailure(t: Throwable?, response: Response?)
}
