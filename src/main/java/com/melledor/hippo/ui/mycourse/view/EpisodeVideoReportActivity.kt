/*
 * Shows a landscape report screen for the current section with the section's cover on its
 * background colour, playing a report sound on entry. It offers close, replay and next controls.
 * Replay and next play a button sound and delegate to DalvaLorManager.restart or nextLink. Close
 * goes through onBackPressed, which plays the same sound, closes the screen and logs a close event
 * with the section type.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import app.config.AudioEffectPlayer
import app.dalvalor.DalvaLorManager
import app.download.FileUtils
import app.oss.analytics.UmengAnalytics
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseActivity
import com.melledor.hippo.R

import me.jessyan.autosize.internal.CancelAdapt

/**
 * CancelAdapt tells the AndroidAutoSize library to skip its density adaptation for this activity.
 */
class EpisodeVideoReportActivity : ACZBaseActivity(), CancelAdapt {

    override fun getScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun bindLayout(): Int {
        return R.layout.video_report_activity
    }

    override fun initData() {
        AudioEffectPlayer.playReport()
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            onBackPressed()
        }
        // Debounced listeners keep rapid repeat taps from restarting or advancing more than once.
        findViewById<LinearLayout>(R.id.llReplay).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.restart()
        }
        findViewById<LinearLayout>(R.id.llNext).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.nextLink()
        }

        val section = DalvaLorManager.getCurrentLinkData()
        // An empty or null bgColor falls back to the yellow default, matching the cover screen.
        findViewById<ConstraintLayout>(R.id.clRoot).setBackgroundColor(Color.parseColor(section.bgColor?.takeIf { c-> c.isNotEmpty() } ?: "#FFDF34"))
        ImageLoader.loadFile(
            mContext,
            findViewById(R.id.ivCover),
            FileUtils.getHippoFileOrLog(
                section.courseDetailId,
                section.startPageCover.orEmpty()
            )
        )
    }

    override fun onBackPressed() {
        AudioEffectPlayer.playReportButton()
        super.onBackPressed()
        // The event is logged after super.onBackPressed, reading the section type from
        // DalvaLorManager again.
        UmengAnalytics.trackEventWithParams(this, "btn_close_module", mapOf(
            "module_id" to DalvaLorManager.getCurrentLinkData().type.toString()
        ))
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the status bar is hidden again when the user returns to
        // this screen.
        ImmersionBar.with(this)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            .navigationBarEnable(false)
            .init()
    }
}
