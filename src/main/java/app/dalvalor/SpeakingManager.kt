/*
 * Wraps the SkEgnManager speech-evaluation engine for recording and scoring spoken text. init()
 * builds the engine and record callbacks once, then sets up the engine on a ThreadPool thread.
 * startRecord() prepares an mp3 target in the cache "recorder" folder and starts an evaluated
 * recording. Stop, cancel, playback and release all go to the same engine instance. The init
 * callbacks update isSKEngineInit, which startRecord checks before it calls the engine. The record
 * callbacks update mIsRecording and pass each event on to the single OnRecordResultListener.
 */
package app.dalvalor

import android.util.Log
import app.config.AppEndpoint
import app.log.ErrorLogUtil
import app.utils2.FileUtil
import com.melledor.utils.logger.Logger
import app.utils2.ThreadPool
import com.melledor.common.ACZApplication
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import java.io.File

/**
 * 口语语音评测 管理类
 * @see com.stkouyu.SkEgnManager
 */
class SpeakingManager {
    /**
     * Receives each event from the engine's record listener; onRecordEnd gets the same string the
     * engine passes, which is also logged.
     */
    interface OnRecordResultListener {
        //录音开始
        fun onRecordStart()

        //录音中
        fun onRecording(startTime: Int, time: Int)

        //录音结束
        fun onRecordEnd(path: String)
    }

    /**
     * Each startRecord call sets this to the mp3 target for its text; reading it before the first
     * startRecord throws UninitializedPropertyAccessException.
     */
    lateinit var mp3File: File
    private lateinit var mp3Folder: File
    private var mResultListener: OnRecordResultListener? = null
    private var mOnInitEngineListener: OnInitEngineListener? = null

    /**
     * Set by the init callbacks and the background init task; it is true only after
     * onInitEngineSuccess, and startRecord checks it.
     */
    private var isSKEngineInit = false
    private var mIsRecording = false
    /**
     * Used only as context in the error log written when engine init fails.
     */
    var mCourseDetailId = 0

    fun setCourseDetailId(courseDetailId: Int) {
        mCourseDetailId = courseDetailId
    }
    private var mOnRecordListener: OnRecordListener? = null

    /**
     * Only the first listener is kept; later calls do nothing until release clears it.
     */
    fun setRecordResultListener(resultListener: OnRecordResultListener) {
        if (this.mResultListener == null)
            this.mResultListener = resultListener
    }

    fun init() {
        initShengtong()
    }

    /**
     * The listeners are created only while null and are reused after that; after release nulls
     * them, calling init again recreates them.
     */
    private fun initShengtong() {
        if (mOnInitEngineListener == null) {
            mOnInitEngineListener = object : OnInitEngineListener {
                override fun onStartInitEngine() {
                    Log.e("zxc", "onStartInitEngine")
                    isSKEngineInit = false
                }

                override fun onInitEngineSuccess() {
                    Log.e("zxc", "onInitEngineSuccess")
                    isSKEngineInit = true
                }

                override fun onInitEngineFailed() {
                    Log.e("zxc", "onInitEngineFailed")
                    isSKEngineInit = false
                    ErrorLogUtil.saveErrorLog(
                        6, 30003, "初始化声通失败", "courseDetailId=$mCourseDetailId", courseDetailId = mCourseDetailId
                    )
                }
            }
        }

        if (mOnRecordListener == null) {
            mOnRecordListener = object : OnRecordListener {
                override fun onRecordStart() {
                    mIsRecording = true
                    if (mResultListener != null) {
                        mResultListener!!.onRecordStart()
                    }
                }

                override fun onRecording(startTime: Int, time: Int) {
                    mIsRecording = true
                    if (mResultListener != null) {
                        mResultListener!!.onRecording(startTime, time)
                    }
                }

                override fun onRecordEnd(s: String) {
                    mIsRecording = false
                    Logger.log(s)
                    if (mResultListener != null) {
                        mResultListener!!.onRecordEnd(s)
                    }
                }
            }
        }

        // Engine setup runs off the calling thread, so init returns before isSKEngineInit can
        // become true; an exception here leaves it false.
        ThreadPool.getInstance().execute(object : Runnable {
            override fun run() {
                try {
                    val engineSetting = EngineSetting.getInstance(ACZApplication.application)
                    engineSetting.onInitEngineListener = mOnInitEngineListener
                    engineSetting.engineType = "multi"
                    engineSetting.setVADEnabled(true)
                    engineSetting.setAutoDetectNetwork(true)

                    SkEgnManager.getInstance(ACZApplication.application).initEngine(
                        AppEndpoint.ST_APP_KEY.getCurrent(),
                        AppEndpoint.ST_APP_SECRET.getCurrent(), "",
                        engineSetting
                    )

                } catch (e: Exception) {
                    isSKEngineInit = false
                }
            }
        })
    }

    /**
     * Splits on single spaces: "hello" gives one element and "word.eval", while "good morning"
     * gives two and "sent.eval"; an empty string also gives one element, and a leading space gives
     * two.
     */
    fun getCoreType(text: String): String {
        val split: Array<String> = text.split(" ").toTypedArray()
        return if (split.size == 1) {
            "word.eval"
        } else {
            "sent.eval"
        }
    }

    /**
     * If the engine is not initialized, nothing is recorded and no callback fires, but the folder
     * is still created and mp3File is still updated; exceptions are printed, not rethrown.
     */
    fun startRecord(text: String, type: String) {
        try {
            // Every character other than a digit, an ASCII letter or '|' becomes '_', so "How are
            // you?" becomes "How_are_you_"; equal texts map to the same file name.
            val fileName = text.replace("[^0-9|a-z|A-Z]".toRegex(), "_")

            val rootPath = FileUtil.cachePath

            mp3Folder = File(rootPath, "recorder")
            if (!mp3Folder.exists()) {
                mp3Folder.mkdirs()
            }

            val child: String = "$fileName.mp3"
            mp3File = File(mp3Folder, child)

            val setting = RecordSetting(type, text)
            setting.setNeedSoundIntensity(true)
            setting.setAgegroup(1)
            setting.audioType = "mp3"
            // The name and folder match mp3File, so the recording target matches what mp3File
            // points to.
            setting.recordName = "$fileName.mp3"
            setting.recordFilePath = mp3Folder.path
            setting.setAutoRetry(true)
            if (isSKEngineInit) {
                SkEgnManager.getInstance(ACZApplication.application).startRecord(setting, mOnRecordListener)
                Logger.log("startRecord")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reflects the last record callback, not whether stopRecord has been called.
     */
    fun isRecording(): Boolean {
        return mIsRecording
    }

    // startRecord / stopRecord under the names other callers use.
    fun startRecord3(text: String, type: String) = startRecord(text, type)

    fun stopRecord3() = stopRecord()

    /**
     * mIsRecording is cleared only when the engine reports onRecordEnd, not by this call.
     */
    fun stopRecord() {
        SkEgnManager.getInstance(ACZApplication.application).stopRecord()
        Logger.log("stopRecord")
    }

    fun cancelRecord() {
        SkEgnManager.getInstance(ACZApplication.application).cancel()
        Logger.log("cancelRecord")
    }

    fun playback() {
        SkEgnManager.getInstance(ACZApplication.application).playback()
    }


    /**
     * Frees the engine and drops all three listeners; init must run again before recording, and
     * after that a new result listener can be set.
     */
    fun release() {
        SkEgnManager.getInstance(ACZApplication.application).recycle()
        Logger.log("releaseRecord")
        if (mOnInitEngineListener != null) {
            mOnInitEngineListener = null
        }

        if (mOnRecordListener != null) {
            mOnRecordListener = null
        }
        if (mResultListener != null) {
            mResultListener = null
        }
    }
}
