/*
 * Maps server error codes carried by an ApiException to user-facing reactions: toasts, a
 * coin-limit dialog, or a forced re-login. preHandle is the entry point, and codes it has no
 * branch for go back to the caller's block and are logged. On an expired token the session token
 * and user id are cleared and one shared dialog is shown. The companion's flag and dialog field
 * keep repeated expiries from stacking dialogs until that dialog is dismissed, and its right
 * button restarts the main screen with login on top.
 */
package app.net

import android.content.DialogInterface
import android.content.Intent
import app.config.UserSession
import app.download.ToastUtil
import app.utils2.ActivityManager
import com.melledor.utils.logger.Logger
import com.igexin.sdk.PushManager
import com.melledor.common.ACZApplication
import com.melledor.common.dialog.CoinLimitDialog
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.mvx.BaseDialogFragment

class ApiErrorHandleUtils {

    companion object {

        /**
         * Synchronized on the companion, so two requests failing at once cannot both pass the flag
         * check; the dialog is built once and reused until a re-login click clears it.
         */
        @Synchronized
        private fun handleTokenExpired() {
            if (!mIsTokenExpiredInTheProcessing) {
                mIsTokenExpiredInTheProcessing = true
                PushManager.getInstance().unBindAlias(ACZApplication.application, UserSession.CoinManager.getAlias(), true)
                UserSession.CoinManager.setToken("")
                UserSession.CoinManager.setUserId(0L)
                if (mTokenExpiredDialog == null) {
                    mTokenExpiredDialog = CommonDialogFragment
                            .newInstance("", "你的账号刚刚在另一台设备上登录，请切换设备或重新登录", "", "我知道了")
                            .setOnViewClick(ReLoginClickListener())
                    mTokenExpiredDialog?.setOnDismissListener(TokenDialogDismissListener())
                }
                mTokenExpiredDialog?.show(ActivityManager.getTopActivity().supportFragmentManager)
            }
        }


        /**
         * The caller's block runs only for TOKEN_LOGIN_ELSEWHERE and for unmatched codes; for
         * example, errorCode 202 shows the duplicate-submit toast and the block is skipped.
         */
        fun preHandle(apiException: ApiException, noHandleExceptionBlock: (Exception) -> Unit) {
            when (apiException.errorCode) {
                ErrorCode.TOKEN_LOGIN_ELSEWHERE -> {
                    noHandleExceptionBlock.invoke(apiException)
                    ToastUtil.showIconToast(apiException.errorMessage)
                }
                ErrorCode.TOKEN_EXPIRED -> {
                    handleTokenExpired()
                }
                ErrorCode.ALREADY_SUBMITTED -> {
                    ToastUtil.showIconToast("已提交成功，请勿重复提交")
                }
                ErrorCode.COIN_LIMIT_REACHED -> {
                    // The dialog appears only while the session reports the coin-limit dialog as
                    // not yet shown.
                    if (!UserSession.CoinManager.isCoinLimitShown()) {
                        CoinLimitDialog.newInstance().show(ActivityManager.getTopActivity().supportFragmentManager)
                    }
                }
                ErrorCode.CLIENT_ERROR_80020016 -> {
                    ToastUtil.showIconToast(apiException.errorMessage)
                }
                else -> {
                    noHandleExceptionBlock.invoke(apiException)
                    Logger.log("errorCode = ${apiException.errorCode} , errorMessage = ${apiException.errorMessage}")
                }
            }
        }

        /**
         * Set on the first expiry and cleared only by the dismiss listener, so later expiries do
         * nothing until then.
         */
        private var mIsTokenExpiredInTheProcessing: Boolean = false
        /**
         * Set back to null after the re-login click, so the next expiry builds a fresh dialog.
         */
        private var mTokenExpiredDialog: CommonDialogFragment? = null

        class ReLoginClickListener : CommonDialogFragment.OnViewClick {
            override fun rightClick() {
                val loginIntent = Intent("com.melledor.hippo.ui.login.view.LoginActivity")
                val mainIntent = Intent("com.melledor.hippo.ui.main.view.MainActivity")
                // NEW_TASK plus CLEAR_TASK wipes the existing task; with this array order, main
                // sits at the bottom and login is shown on top of it.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ActivityManager.getTopActivity().startActivities(arrayOf(mainIntent, loginIntent))
                mTokenExpiredDialog = null
            }

            override fun leftClick() {
            }

        }

        class TokenDialogDismissListener : BaseDialogFragment.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {
                mIsTokenExpiredInTheProcessing = false
            }

        }

    }

}
