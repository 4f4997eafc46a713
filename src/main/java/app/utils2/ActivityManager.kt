/*
 * Keeps a static stack of live AppCompatActivity instances that callers register with push and
 * unregister with remove, so the most recent one can be read as the current activity or finished
 * from anywhere. The finishing helpers drop entries from the stack and call finish, either for one
 * instance, for every instance of a class, or for all of them. Separate helpers ask the system
 * whether the app's process is in the foreground, and end the process.
 */
package app.utils2

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.util.Stack
import kotlin.system.exitProcess
import app.utils2.AppUtils as Utils

class ActivityManager private constructor() {
    companion object {
        /**
         * The top of the stack is the last element, which getTopActivity and the currentActivity
         * accessors read.
         */
        val sAppCompatActivities: Stack<AppCompatActivity> = Stack()

        @JvmStatic
        fun push(appCompatActivity: AppCompatActivity) {
            // Removing an existing entry first means a re-pushed activity moves to the top instead
            // of appearing twice.
            if (sAppCompatActivities.contains(appCompatActivity)) {
                sAppCompatActivities.remove(appCompatActivity)
            }
            sAppCompatActivities.push(appCompatActivity)
        }

        @JvmStatic
        fun remove(appCompatActivity: AppCompatActivity) {
            if (sAppCompatActivities.contains(appCompatActivity))
                sAppCompatActivities.remove(appCompatActivity)
        }

        @JvmStatic
        fun getTopActivity(): AppCompatActivity {
            // lastElement throws NoSuchElementException when no activity is registered.
            return sAppCompatActivities.lastElement()
        }

        @JvmStatic
        val currentActivity: AppCompatActivity
            get() = getTopActivity()

        @JvmStatic
        fun currentActivity(): AppCompatActivity = getTopActivity()

        @JvmStatic
        fun isForeground(): Boolean = isAppForeground()

        @JvmStatic
        fun isAppForeground(): Boolean {
                try {
                    val activityManager =
                        Utils.getApplication().applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                    val packageName =
                        Utils.getApplication().applicationContext.packageName
                    // Returns true only for a process whose name equals the package name and whose
                    // importance is foreground; a null list, no match or any exception gives
                    // false.
                    val appProcesses = activityManager.runningAppProcesses
                    if (appProcesses != null) {
                        for (appProcess in appProcesses) {
                            // The name of the process that this object is associated with.
                            if (appProcess.processName == packageName &&
                                appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            ) {
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return false
            }

        @JvmStatic
        fun popActivity() {
            // pop throws EmptyStackException on an empty stack; the activity is finished after it
            // is already off the stack.
            val activity = sAppCompatActivities.pop()
            activity.finish()
        }

        @JvmStatic
        fun finish(activity: Activity?) {
            if (activity != null) {
                // The activity leaves the stack even if it was already finishing, so no stale
                // entry stays on top.
                sAppCompatActivities.remove(activity)
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
        }

        @JvmStatic
        fun finishClass(cls: Class<*>) {
            // Iterate over a copy, finish() removes from the stack
            for (activity in sAppCompatActivities.toList()) if (activity.javaClass == cls) finish(activity)
        }

        @JvmStatic
        fun finishAll() {
            // Every entry is finished first and the stack is emptied only after the loop.
            for (activity in sAppCompatActivities) activity?.finish()
            sAppCompatActivities.clear()
        }

        @JvmStatic
        fun exitApp(context: Context) {
            try {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                // Background processes of this package are asked to be killed, then exitProcess(0)
                // ends the process, so the catch only sees failures from the service lookup or the
                // kill call.
                activityManager.killBackgroundProcesses(context.packageName)
                exitProcess(0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
