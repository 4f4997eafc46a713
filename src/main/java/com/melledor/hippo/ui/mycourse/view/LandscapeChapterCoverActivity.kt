/*
 * Only the orientation differs; layout and behaviour come from ChapterCoverActivity.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.pm.ActivityInfo

/**
 * The cover of the episode video sections (201/202): ChapterCoverActivity held in landscape, like
 * the video that follows it.
 */
class LandscapeChapterCoverActivity : ChapterCoverActivity() {

    override fun getScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
}
