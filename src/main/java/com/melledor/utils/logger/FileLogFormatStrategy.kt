/*
 * Writes each call straight to disk with no buffering. It builds the full line first, then opens,
 * appends to and closes the day's file. The write runs under a lock shared by every instance. Tag
 * merging and the level letter are done before the lock is taken.
 */
package com.melledor.utils.logger

import android.util.Log
import app.utils2.AppUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件日志格式：每条日志一行 "时间 级别/tag: 消息"，追加写入应用 files 目录下 logs/log_yyyyMMdd.txt(每天一个文件)。
 */
class FileLogFormatStrategy private constructor(builder: Builder) : FormatStrategy {

    private val tag: String = builder.tag

    override fun log(priority: Int, tag: String?, message: String) {
        // Example: own tag "APP" with call tag "net" gives "APP-net"; a null, empty or "APP" call
        // tag gives "APP".
        val logTag = if (tag.isNullOrEmpty() || tag == this.tag) this.tag else this.tag + "-" + tag
        // One Date serves both the stamp and the file name, so each line lands in the file of its
        // own stamp, even across midnight.
        val now = Date()
        val line = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) +
                " " + levelName(priority) + "/" + logTag + ": " + message.replace("\n", " ") + "\n"
        // The lock is the class object, so all instances share it and lines from different threads
        // do not interleave in a file.
        synchronized(FileLogFormatStrategy::class.java) {
            try {
                val folder = File(AppUtils.getApplication().filesDir, LOG_FOLDER)
                folder.mkdirs()
                val file = File(folder, "log_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt")
                FileWriter(file, true).use { it.append(line) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun levelName(priority: Int): String {
        // Any priority not listed, such as Log.ASSERT, is written as A.
        return when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> "A"
        }
    }

    class Builder internal constructor() {
        /**
         * Kept when tag is never called or is called with null.
         */
        internal var tag = "PRETTY_LOGGER"

        fun tag(tag: String?): Builder {
            this.tag = tag ?: this.tag
            return this
        }

        fun build(): FileLogFormatStrategy {
            return FileLogFormatStrategy(this)
        }
    }

    companion object {
        const val LOG_FOLDER = "logs"

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
