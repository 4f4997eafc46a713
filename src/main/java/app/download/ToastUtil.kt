/*
 * Shows toasts built from the common toast layout through ToastUtils.showView. showToast displays
 * only in debug mode. showIconToast always displays, hiding the icon view when no icon resource is
 * given and showing the given image otherwise.
 */
package app.download

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.R
import app.config.ServerConfig
import app.utils2.ToastUtils
import com.melledor.common.ACZApplication

class ToastUtil {

    companion object {

        fun showToast(message: String?) {
            if (ServerConfig.isDebugMode()) {
                showIconToast(message)
            }
        }

        fun showIconToast(message: String?, toastIconRes: Int? = null) {
            // The view is inflated with the application context and no parent view.
            val toastView = View.inflate(ACZApplication.application, R.layout.common_toast_layout, null)
            if (toastIconRes == null) {
                toastView.findViewById<ImageView>(R.id.ivToast).visibility = View.GONE
            } else {
                toastView.findViewById<ImageView>(R.id.ivToast).visibility = View.VISIBLE
                toastView.findViewById<ImageView>(R.id.ivToast).setImageResource(toastIconRes)
            }
            toastView.findViewById<TextView>(R.id.tvToast).text = message
            ToastUtils.showView(toastView, R.style.toastAnimation)
        }
    }
}
