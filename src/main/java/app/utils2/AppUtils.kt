/*
 * Keeps one Application reference for the whole process in a companion object. It also offers
 * helpers for hiding the soft keyboard and formatting byte sizes. initFromContext or
 * initApplication must run before any accessor is read. Given no context or application, they
 * fetch the Application through reflection on the framework's ActivityThread. Initialization
 * registers a single shared lifecycle callback, which pushes AppCompatActivity instances into
 * ActivityManager on create and resume and removes them on destroy.
 */
package app.utils2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import java.lang.reflect.InvocationTargetException

class AppUtils {
    companion object AppUtilsCompanion {

        /**
         * Reading this before initApplication has assigned it throws
         * UninitializedPropertyAccessException, through every accessor below.
         */
        private lateinit var sApplication: Application

        /**
         * A single instance, so the unregister and register calls in initApplication act on the
         * same callback object.
         */
        private val ACTIVITY_LIFECYCLE_CALLBACK = ActivityLifecycle()

        fun getApplication(): Application {
            return sApplication
        }

        val application: Application
            /**
             * JvmName gives Java callers a method named application(), avoiding a JVM signature
             * clash between this getter and getApplication() above.
             */
            @JvmName("application") get() = sApplication

        val app: Application
            get() = sApplication

        /**
         * currentActivityThread is static, so it is invoked with a null receiver, and
         * getApplication is then called on the returned thread. A null result throws
         * NullPointerException directly.
         */
        private fun getApplicationByReflect(): Application {
            try {
                @SuppressLint("PrivateApi") val activityThread =
                    Class.forName("android.app.ActivityThread")
                val thread = activityThread.getMethod("currentActivityThread").invoke(null)
                val app = activityThread.getMethod("getApplication").invoke(thread)
                    ?: throw NullPointerException("u should init first")
                return app as Application
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

            // Reached only after one of the four reflection exceptions was caught and printed.
            throw NullPointerException("u should init first")
        }

        fun initFromContext(context: Context?) {

            if (context == null) {
                initApplication(getApplicationByReflect())
            } else {
                // Throws ClassCastException if applicationContext is not an Application.
                initApplication(context.applicationContext as Application)
            }
        }

        fun initApplication(application: Application?) {
            sApplication = application ?: getApplicationByReflect()

            // getApplication() here returns the value stored on the line above.
            if (application != null && application.javaClass != getApplication().javaClass) {
                getApplication().unregisterActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE_CALLBACK)
                getApplication().registerActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE_CALLBACK)
            } else {
                getApplication().registerActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE_CALLBACK)
            }
        }

        /**
         * 关闭输入法
         */
        fun hideKeyboard(context: Context, view: View?) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A null view passes a null window token. HIDE_NOT_ALWAYS leaves the keyboard up if it
            // was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(view?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }


        class ActivityLifecycle : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // Only AppCompatActivity instances go into ActivityManager; other activities are
                // ignored.
                if (activity is AppCompatActivity){
                    ActivityManager.push(activity)
                }
            }

            /**
             * Mirrors the push in onActivityCreated, for AppCompatActivity only.
             */
            override fun onActivityDestroyed(activity: Activity) {
                if (activity is AppCompatActivity){
                    ActivityManager.remove(activity)
                }
            }

            override fun onActivityPaused(activity: Activity) {}

            /**
             * Pushes again on every resume, so one activity can be pushed several times. How
             * duplicates are handled is up to ActivityManager.
             */
            override fun onActivityResumed(activity: Activity) {
                if (activity is AppCompatActivity){
                    ActivityManager.push(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}


        }

        /**
         *  文件大小计算
         * @param size Long
         * @return String
         */
        fun formatSize(size:Long): String {
            val value: Double
            val unit: String
            // Branch order matters: G at 1024^3 bytes, M at 1024^2, B below 1024 (including
            // negative sizes), and K for everything between.
            when {
                size >= 1073741824 -> {
                    value = size / 1024.0 / 1024.0 / 1024.0
                    unit = "G"
                }
                size >= 1048576 -> {
                    value = size / 1024.0 / 1024.0
                    unit = "M"
                }
                size < 1024 -> {
                    return size.toString() + "B"
                }
                else -> {
                    value = size.toDouble() / 1024
                    unit = "K"
                }
            }
            // Format uses the default locale, so the decimal separator can be a comma. For
            // example, 1536 gives 1.5, which formats as "1.50" and becomes "1.5K"; 1048576 gives
            // "1.0M".
            var hrSize = String.format("%.2f", value)
            // 去掉末尾的一个 0
            if (hrSize.endsWith("0")) {
                hrSize = hrSize.substring(0, hrSize.length - 1)
            }
            return  hrSize + unit
        }

    }

}
