/*
 * Plays the end sound effect, then posts a null value on the next_question channel so the listener
 * there moves on to the next item.
 */
package com.melledor.hippo.ui.mycourse.view

import app.config.AudioEffectPlayer
import app.download.LiveEventBus2

/**
 * 进入下一题
 */
object NextQuestionTask : Runnable {

    override fun run() {
        AudioEffectPlayer.playTheEnd()
        LiveEventBus2.getInstance().getChannel("next_question").postValue(null)
    }
}
