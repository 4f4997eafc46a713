/*
 * Sets up process-wide services when the app starts, in a fixed order. It first stores the
 * Application in the companion fields. It then starts the media player, MMKV storage, server
 * config, logging, the module initialisers, analytics and crash reporting. ServerConfig.init runs
 * before every call that reads its debug flag, keys or channel string. Module initialisers are
 * loaded by class name and run with this Application.
 */
package com.melledor.common

import android.app.Application
import androidx.multidex.MultiDexApplication
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.config.MediaPlayerWrapper
import app.common.ModuleApplicationConfig
import app.common.ModuleInitializer
import app.config.ServerConfig
import app.download.BuglyUtil
import app.oss.analytics.Analytics
import app.utils2.AppUtils
import app.utils2.PackageUtils
import com.melledor.utils.logger.AndroidLogAdapter
import com.melledor.utils.logger.DiskLogAdapter
import com.melledor.utils.logger.FileLogFormatStrategy
import com.melledor.utils.logger.LogcatLogStrategy
import com.melledor.utils.logger.Logger
import com.melledor.utils.logger.SimpleFormatStrategy
import com.tencent.mmkv.MMKV

class ACZApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        AppUtils.initApplication(this)
        // The lateinit companion fields are assigned here, before initMMKV reads application;
        // reading them earlier throws UninitializedPropertyAccessException.
        application = this
        context = this
        MediaPlayerWrapper.init()
        initMMKV()
        ServerConfig.init(application, false)
        initLogger()
        initModuleConfig()

        //友盟统计
        Analytics.init(ServerConfig.isDebugMode(), ServerConfig.getUmKey(), ServerConfig.getChannelFullString())
        //Bugly
        BuglyUtil.init(this@ACZApplication, ServerConfig.isDebugMode(), ServerConfig.getBuglyKey(), ServerConfig.getChannelFullString(), PackageUtils.versionName)

        LiveEventBus
                .config()
                .autoClear(true)
    }

    private fun initLogger() {
        val formatStrategy = SimpleFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .logStrategy(LogcatLogStrategy())
                .tag("_PANDA")
                .build()

        // Console output only while in debug mode
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            // This is checked on every log call, ignores priority and tag, and follows the debug
            // flag as it stands at that moment.
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return ServerConfig.isDebugMode()
            }
        })

        val diskStrategy = FileLogFormatStrategy.newBuilder()
                .tag("_PANDA")
                .build()
        // This adapter has no isLoggable override, so ServerConfig.isDebugMode does not gate file
        // logging.
        Logger.addLogAdapter(DiskLogAdapter(diskStrategy))
    }

    private fun initMMKV() {
        MMKV.initialize(application)
    }

    /**
     * Each listed class name is loaded and built with its no-arg constructor, and only
     * ModuleInitializer instances are run. A missing class or a failed instantiation is printed
     * and skipped, so the other entries still run. Exceptions of other kinds, including any thrown
     * by initialize, are not caught here.
     */
    private fun initModuleConfig() {
        for (applicationName in ModuleApplicationConfig.APPLICATION_LIST) {
            var moduleApp: ModuleInitializer? = null
            try {
                val clazz = Class.forName(applicationName)
                val obj = clazz.newInstance()
                if (obj is ModuleInitializer) {
                    moduleApp = obj
                }
                if (moduleApp == null) {
                    continue
                }
                moduleApp.initialize(this)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Reading this before onCreate has run throws, because it is lateinit.
         */
        lateinit var application: Application

        /** The same Application, under the name the Java callers read. */
        lateinit var context: Application
    }
}
