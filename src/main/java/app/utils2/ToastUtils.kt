package app.utils2

import android.view.Gravity
import android.view.View
import b.h.a.b_2

class ToastUtils private constructor() {

    companion object {

        @JvmStatic
        fun showView(view: View, gravity: Int) {
            b_2.a(Utils.getApplication().applicationContext)
                .a(Gravity.CENTER)
                .c(2000)
                .b(gravity)
                .a(view)
                .show()
        }


        @JvmStatic
        @JvmOverloads
        fun show(msg: String?, g: Int = Gravity.CENTER, t: Int = 2000) {

            // The application context is used, so no Activity is needed. The defaults are centered
            // and 2000.
            b_2.a(Utils.getApplication().applicationContext)
                .a(R.id.tv_content_default, msg)
                .a(g)
                .c(t)
                .show()
        }

        @JvmStatic
        @JvmOverloads
        fun showCustom(msg: String?, id: Int, g: Int = Gravity.CENTER, t: Int = 2000) {
            b_2.a(Utils.getApplication().applicationContext)
                .a(R.id.tv_content_default, msg)
                .a(g)
                .c(t)
                .a(View.inflate(Utils.getApplication().applicationContext, id, null))
                .show()

        }

        @JvmStatic
        fun showIf(flag: Boolean, msg: String) {
            // Nothing is shown when flag is false. Otherwise show's default gravity and duration
            // apply.
            if (flag) {
                show(msg)
            }
        }

    }


}
