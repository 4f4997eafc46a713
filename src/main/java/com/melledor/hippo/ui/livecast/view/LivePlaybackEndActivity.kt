/*
 * Screen shown after a live playback ends, offering report and replay buttons. initData copies the
 * room, schedule, camp, course and URL extras from the launching intent into fields. The replay
 * button packs those fields back under the same keys, opens LivePlaybackActivity and closes this
 * screen. The report button only closes the screen. The screen is fixed to portrait, and the
 * status bar style is applied on every resume.
 */
package com.melledor.hippo.ui.livecast.view

import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.core.os.bundleOf
import app.config.AudioEffectPlayer
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseActivity
import com.melledor.hippo.R
import kotlinx.android.synthetic.main.activity_live_playback_end.*

class LivePlaybackEndActivity : ACZBaseActivity() {

    // These fields keep 0, or an empty name, when an extra is missing. actionUrl and playUrl stay
    // null in that case.
    private var roomId: Int = 0
    private var schId: Int = 0
    private var courseDetailId: Int  = 0
    private var campId: Int = 0
    private var roomName: String = ""
    private var actionUrl: String? = null
    private var playUrl: String? = null

    override fun initView() {
        llReport.setOnClickListener {
            AudioEffectPlayer.playReportButton()
            finish()
        }
        llReplay.setOnClickListener {
            AudioEffectPlayer.playReportButton()
            // These keys match the ones read in initData, so the replay screen receives the same
            // values this screen was given.
            val bundle = bundleOf(
                "class_action_url" to actionUrl,
                "class_play_url" to playUrl,
                "class_room_id" to roomId,
                "class_sch_id" to schId,
                "class_camp_id" to campId,
                "course_detail_Id" to courseDetailId,
                "class_room_name" to roomName
            )
            val intent = Intent(this, LivePlaybackActivity::class.java)
            intent.putExtras(bundle)
            // With a negative request code, no result is delivered back, and this activity
            // finishes right after the launch.
            startActivityForResult(intent, -1)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume so the dark status bar font is restored after returning from
        // another screen.
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarEnable(false)
            .init()

    }

    override fun initData() {
        AudioEffectPlayer.playReport()

        roomId = intent.getIntExtra("class_room_id", 0)
        schId = intent.getIntExtra("class_sch_id", 0)
        campId = intent.getIntExtra("class_camp_id", 0)
        courseDetailId = intent.getIntExtra("course_detail_Id", 0)
        // getStringExtra may return null, and roomName is non-null, so a missing name becomes an
        // empty string.
        roomName = intent.getStringExtra("class_room_name") ?: ""
        actionUrl = intent.getStringExtra("class_action_url")
        playUrl = intent.getStringExtra("class_play_url")


    }

    override fun bindLayout(): Int {
        return R.layout.activity_live_playback_end
    }

    override fun getScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }


}
