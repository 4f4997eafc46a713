/*
 * Reports default-network changes to a StateListener as a NetworkType. From API 24 (N) up it
 * registers a ConnectivityManager callback; below that it registers itself as a broadcast receiver
 * for the connectivity action. register must run before unregister, which picks the same path by
 * SDK level and silently swallows any failure, such as unregistering twice.
 */
package app.utils2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

class NetworkReceiver : BroadcastReceiver() {

    /**
     * Set only on API 24 and up; reading it before register on those versions throws, and
     * unregister's catch absorbs that.
     */
    private lateinit var platformCallback: ConnectivityManager.NetworkCallback
    private lateinit var listener: StateListener

    fun register(activity: Activity, networkCallback: StateListener) {
        this.listener = networkCallback

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityService =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            this.platformCallback =ForwardingNetworkCallback(networkCallback)
            connectivityService.registerDefaultNetworkCallback(this.platformCallback)
        } else { // 7.0以下的版本
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            activity.registerReceiver(this, intentFilter)
        }
    }


    /**
     * Used only on the pre-N path; the network type is read fresh from NetworkUtils rather than
     * from the intent's extras.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION)
            listener.onNetworkChanged(NetworkUtils.getNetworkType())
    }

    fun unregister(activity: Activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val connectivityService =
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                connectivityService.unregisterNetworkCallback(this.platformCallback)
            } else {
                activity.unregisterReceiver(this)
            }

        } catch (ex: Exception) {

        }
    }


    /**
     * Both callbacks query the current default type instead of inspecting the given network, so
     * after onLost the listener gets NONE or whichever network is now active.
     */
    private class ForwardingNetworkCallback(private val listener: StateListener) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            listener.onNetworkChanged(NetworkUtils.getNetworkType())
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            listener.onNetworkChanged(NetworkUtils.getNetworkType())
        }
    }

    interface StateListener {
        fun onNetworkChanged(networkType: NetworkType)
    }


}
