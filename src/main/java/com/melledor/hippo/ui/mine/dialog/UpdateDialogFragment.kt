/*
 * Offers an app update described by an UpdateInfo taken from the arguments, downloads the package
 * through InfoViewModel and installs it. initView binds the texts and buttons, and startObserver
 * reacts to the view model: a start event swaps the download button for a progress row, progress
 * updates the bar, a finished file goes to setInstallPermission, and an exception restores the
 * button. From API 26 installing needs the unknown-sources permission, so the dialog may open
 * system settings and resume the install in onActivityResult.
 */
package com.melledor.hippo.ui.mine.dialog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer

import app.download.ToastUtil
import app.config.UserSession.CoinManager
import app.utils2.PackageUtils
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener

import com.melledor.common.entity.UpdateInfo
import com.melledor.hippo.R
import com.melledor.hippo.ui.mine.viewmodel.InfoViewModel
import com.melledor.mvx.mvvm.BaseVMDialogFragment

import kotlinx.android.synthetic.main.dialog_update.*

import java.io.File

class UpdateDialogFragment : BaseVMDialogFragment<InfoViewModel>() {

    private var mUpdateInfo: UpdateInfo? = null
    /**
     * Kept from the finished download so onActivityResult can install it after the user returns
     * from the settings screen.
     */
    private var apkFile: java.io.File? = null
    /**
     * Assigned in initView by findViewById and written by the observers, so they must be set
     * before any download event is delivered.
     */
    lateinit var tvDownload: TextView
    lateinit var llProgress: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var tvProgress: TextView
    companion object {
        /**
         * 创建Dialog
         */
        @JvmStatic
        fun create(data: UpdateInfo): UpdateDialogFragment {
            val fragment = UpdateDialogFragment()
            // The key must match the one read back in initView.
            fragment.arguments = bundleOf("update_data" to data)
            return fragment
        }
    }

    override fun bindLayout(): Int = R.layout.dialog_update

    override fun provideViewModel(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()
        viewModel.downloadStartLiveData.observe(viewLifecycleOwner, Observer {
            tvDownload.visibility=View.GONE
            llProgress.visibility=View.VISIBLE
        })

        viewModel.downloadProgressLiveData.observe(viewLifecycleOwner, Observer { progress->
            progressBar.progress = progress
            // The raw value gets a percent sign, so 42 shows as 42%.
            tvProgress.text="$progress%"

        })
        viewModel.downloadFileLiveData.observe(viewLifecycleOwner, Observer { file->
            apkFile=file
            ToastUtil.showIconToast(getString(R.string.download_complete))
            setInstallPermission(file)
        })

        // Resets the progress row and shows the download button again so the user can retry.
        viewModel.mException.observe(viewLifecycleOwner, Observer {
            ToastUtil.showIconToast(getString(R.string.download_failed))
            tvDownload.visibility=View.VISIBLE
            llProgress.visibility=View.GONE
            progressBar.progress=0
            tvProgress.text="0%"
        })
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun toInstallPermissionSettingIntent() {
        val packageURI = Uri.parse("package:" + mContext.getPackageName())
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        // Request code 1000 is what onActivityResult checks before resuming the install.
        startActivityForResult(intent, 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings screen usually answers RESULT_CANCELED even when the permission was given,
        // so the permission itself is checked again.
        if (requestCode == 1000 && Build.VERSION.SDK_INT >= 26 && mContext.packageManager.canRequestPackageInstalls()) {
            PackageUtils.installApk(mContext, apkFile!!)
        } else {
            // Any other outcome, including a permission that is still refused, just closes the
            // dialog.
            dismissDialog()
        }
    }

    override fun initView(view: View) {
        mUpdateInfo = arguments?.getSerializable("update_data") as UpdateInfo?
        val updateInfo = mUpdateInfo ?: return
        // Type 2 hides the close button, so the dialog can't be closed that way; with type 1,
        // closing or starting the download records the build id through CoinManager.
        ivClose.visibility = if (updateInfo.updateType == 2) View.GONE else View.VISIBLE
        ivClose.setOnClickListener {
            if (updateInfo.updateType == 1) {
                CoinManager.saveBuildId(updateInfo.versionInfo.buildId)
            }
            dismissDialog()
        }
        tvDownload = view.findViewById(R.id.tvDownload)
        tvDownload.setDebouncedClickListener {
            if (updateInfo.updateType == 1) {
                CoinManager.saveBuildId(updateInfo.versionInfo.buildId)
            }
            viewModel.downloadApk(updateInfo.versionInfo.url)
        }
        // Long release notes are capped at 216dp and scroll inside the text view.
        tvUpdateContent.maxHeight = ScreenUtils.dp2px(216f)
        tvUpdateContent.movementMethod=ScrollingMovementMethod.getInstance()
        llProgress=view.findViewById(R.id.llProgress)
        progressBar=view.findViewById(R.id.progress_download)
        tvProgress=view.findViewById(R.id.tvProgress)
        tvVersionCode.text = "发现新版本${updateInfo.versionInfo.buildVersion}"
        tvUpdateContent.text = updateInfo.versionInfo.remark

    }

    fun setInstallPermission(file:File){
        // Below API 26 no extra permission is needed, so the file installs at once; from 26 a
        // missing permission routes through settings first.
        if (Build.VERSION.SDK_INT >= 26) {
            val canInstall = mContext.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                if (Build.VERSION.SDK_INT >= 26) {
                    toInstallPermissionSettingIntent()
                }
            } else {
                PackageUtils.installApk(mContext, file)
            }
        } else {
            PackageUtils.installApk(mContext, file)
        }
    }

}
