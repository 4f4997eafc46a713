/*
 * Each function plays one raw sound effect through MediaPlayerWrapper and returns right away.
 * Nothing sounds before MediaPlayerWrapper.init has run. The first call of an effect only starts
 * decoding it, and it plays once loading completes. Repeat calls made while it is still decoding
 * are dropped.
 */
package app.config

import com.melledor.common.config.MediaPlayerWrapper
import com.melledor.hippo.R

/**
 * The sound effects of the lessons, reports, games and live class (res/raw/effect_*), played
 * through MediaPlayerWrapper.
 */
object AudioEffectPlayer {

    // 答对评价
    fun playExcellent() = MediaPlayerWrapper.play(R.raw.effect_excellent)

    fun playGoodJob() = MediaPlayerWrapper.play(R.raw.effect_good_job)

    fun playTryAgain() = MediaPlayerWrapper.play(R.raw.effect_try_again)

    // 选错
    fun playChooseWrong() = MediaPlayerWrapper.play(R.raw.effect_choose_wrong)

    // 录音开始/结束
    fun playRecordStart() = MediaPlayerWrapper.play(R.raw.effect_record_start)

    fun playRecordEnd() = MediaPlayerWrapper.play(R.raw.effect_record_end)

    // 环节结束
    fun playTheEnd() = MediaPlayerWrapper.play(R.raw.effect_the_end)

    fun playGameDone() = MediaPlayerWrapper.play(R.raw.effect_game_done)

    // 报告页
    fun playReport() = MediaPlayerWrapper.play(R.raw.effect_report)

    fun playReportButton() = MediaPlayerWrapper.play(R.raw.effect_report_button)

    // 打地鼠
    fun playHamsterLeave() = MediaPlayerWrapper.play(R.raw.effect_hamster_leave)

    fun playHamsterHit() = MediaPlayerWrapper.play(R.raw.effect_hamster_hit)
}
