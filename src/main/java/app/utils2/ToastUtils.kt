/*
 * Shows toasts through DToast using the application context, either with the default layout's text
 * view, with a caller-supplied view, or with a layout inflated from a resource id. Position and
 * duration default to centre and 2000.
 */
package app.utils2

import android.view.Gravity
import android.view.View
import com.dovar.dtoast.DToast
import com.melledor.hippo.R
import app.utils2.AppUtils as Utils

class ToastUtils private constructor() {

    companion object {

        @JvmStatic
        fun showView(view: View, gravity: Int) {
            // The gravity argument goes to setAnimation, while the position is fixed at centre.
            DToast.make(Utils.getApplication().applicationContext)
                .setGravity(Gravity.CENTER)
                .setDuration(2000)
                .setAnimation(gravity)
                .setView(view)
                .show()
        }


        @JvmStatic
        @JvmOverloads
        fun show(msg: String?, g: Int = Gravity.CENTER, t: Int = 2000) {

            DToast.make(Utils.getApplication().applicationContext)
                .setText(R.id.tv_content_default, msg)
                .setGravity(g)
                .setDuration(t)
                .show()
        }

        @JvmStatic
        @JvmOverloads
        fun showCustom(msg: String?, id: Int, g: Int = Gravity.CENTER, t: Int = 2000) {
            DToast.make(Utils.getApplication().applicationContext)
                .setView(View.inflate(Utils.getApplication().applicationContext, id, null))
                .setText(R.id.tv_content_default, msg)
                .setGravity(g)
                .setDuration(t)
                .show()

        }

        @JvmStatic
        fun showIf(flag: Boolean, msg: String) {
            if (flag) {
                show(msg)
            }
        }

    }


}
