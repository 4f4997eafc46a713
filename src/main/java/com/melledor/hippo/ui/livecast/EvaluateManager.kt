/*
 * Wraps the SkEgnManager speech evaluation engine as a process-wide singleton that records a
 * spoken reference text to an mp3 file and scores it. initShengtong stores the caller's listener,
 * creates the internal init and record listeners once, and starts engine setup on the thread pool;
 * the init listener then sets isSTInitComplete. startRecord builds a RecordSetting and starts
 * recording only once that flag is true, while record callbacks are relayed to the caller's
 * OnEvaluateListener. stopRecord ends a recording, and release recycles the engine and drops all
 * three listeners, so initShengtong must run again before further use.
 */
package com.melledor.hippo.ui.livecast

import app.utils2.FileUtil
import app.utils2.ThreadPool
import com.melledor.utils.logger.Logger
import com.melledor.common.ACZApplication
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import app.config.AppEndpoint
import java.io.File

/**
 * 语音评测管理类
 */
object EvaluateManager {
    /**
     * Set on each startRecord call, even when the engine is not ready; read by getFilePath.
     */
    private lateinit var mp3File: File
    private lateinit var mp3Folder: File
    private  var mOnInitEngineListener: OnInitEngineListener? = null
    private  var mOnRecordListener: OnRecordListener? = null
    private  var mEvaluateListener: OnEvaluateListener? = null

    /**
     * Written by the init listener callbacks and the init task, and read by startRecord;
     * startRecord does nothing while it is false.
     */
    private var isSTInitComplete = false

    /**
     * Runs on the thread pool. Success is reported later through the init listener, and a thrown
     * exception only clears the ready flag.
     */
    private object EngineInitTask : Runnable {
        override fun run() {
            try {
                val engineSetting: EngineSetting = EngineSetting.getInstance(ACZApplication.application)
                engineSetting.setOnInitEngineListener(mOnInitEngineListener)
                engineSetting.setEngineType("multi")
                engineSetting.setVADEnabled(true)
                engineSetting.setAutoDetectNetwork(true)
                val skEgnManager: SkEgnManager = SkEgnManager.getInstance(ACZApplication.application)
                skEgnManager.initEngine(
                    AppEndpoint.ST_APP_KEY.getCurrent(),
                    AppEndpoint.ST_APP_SECRET.getCurrent(),
                    "",
                    engineSetting
                );
            } catch (e: Exception) {
                isSTInitComplete = false
            }
        }
    }

    fun release() {
        SkEgnManager.getInstance(ACZApplication.application).recycle();
        if (mOnInitEngineListener != null) {
            mOnInitEngineListener = null
        }
        if (mOnRecordListener != null) {
            mOnRecordListener = null
        }
        if (mEvaluateListener != null) {
            mEvaluateListener = null
        }
    }

    /**
     * 开始录音评测
     *
     * @param refText 评测单词文本
     */
    fun startRecord(refText: String) {
        try {
            // Every character other than a digit, a letter or '|' becomes an underscore, so "good
            // morning!" gives "good_morning_", which is used as the file name.
            val s = Regex("[^0-9|a-z|A-Z]").replace(refText, "_")
            val folder = FileUtil.cachePath
            mp3Folder = File(folder, "recorder")
            if (!mp3Folder.exists()) {
                mp3Folder.mkdirs()
            }
            mp3File = File(mp3Folder, "$s.mp3")
            // A space marks a sentence, so "good morning" is scored as sent.eval and "apple" as
            // word.eval.
            val coreType = if (refText.contains(" ")) "sent.eval" else "word.eval"
            val setting = RecordSetting(coreType, refText)
            setting.setNeedSoundIntensity(true)
            setting.setAgegroup(1)
            setting.setAudioType("mp3")
            setting.setRecordName("$s.mp3")
            setting.setRecordFilePath(mp3Folder.getPath())
            setting.setAutoRetry(true)
            if (isSTInitComplete){
                val skEgnManager: SkEgnManager = SkEgnManager.getInstance(ACZApplication.application)
                skEgnManager.startRecord(setting, mOnRecordListener)
                Logger.log("startRecord")
            }
        } catch (e: Exception) {
            // Exceptions are printed and swallowed; the caller gets no callback.
            e.printStackTrace()
        }
    }

    fun stopRecord() {
        val skEgnManager: SkEgnManager = SkEgnManager.getInstance(ACZApplication.application)
        skEgnManager.stopRecord()
        Logger.log("stopRecord")
    }

    fun initShengtong(l: OnEvaluateListener) {
        mEvaluateListener = l;
        // 初始化语音评测
        if (mOnInitEngineListener == null) {
            mOnInitEngineListener = EvaluateInitListener()
        }
        if (mOnRecordListener == null) {
            mOnRecordListener = EvaluateRecordListener()
        }
        // Engine setup is asynchronous, so a startRecord called right after this may be skipped
        // until onInitEngineSuccess arrives.
        ThreadPool.getInstance().execute(EngineInitTask)
    }

    /**
     * mp3File is lateinit, so this throws until startRecord has run at least once.
     */
    fun getFilePath() = mp3File.path

    private class EvaluateRecordListener : OnRecordListener {
        override fun onRecordStart() {}
        override fun onRecordEnd(s: String) {
            Logger.log(s)
            if (mEvaluateListener != null) {
                mEvaluateListener!!.onRecordEnd(s)
            }
        }
        override fun onRecording(volume: Int, time: Int) {
            if (mEvaluateListener != null) {
                mEvaluateListener!!.onRecording(volume, time)
            }
        }
    }

    private class EvaluateInitListener : OnInitEngineListener {
        override fun onInitEngineSuccess() {
            isSTInitComplete = true
        }

        override fun onInitEngineFailed() {
            isSTInitComplete = false
            if (mEvaluateListener != null) {
                mEvaluateListener!!.onInitFailed()
            }
        }

        override fun onStartInitEngine() {
            isSTInitComplete = false
        }
    }

    interface OnEvaluateListener {
        fun onRecordEnd(result: String)
        fun onRecording(act: Int, sound: Int)
        fun onInitFailed()
    }
}
