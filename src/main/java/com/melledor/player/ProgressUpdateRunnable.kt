/*
 * Posted by ExoVideoView so each run recomputes progress and reschedules itself.
 */
package com.melledor.player

class ProgressUpdateRunnable(private val view: ExoVideoView) : Runnable {
    override fun run() {
        view.update()
    }
}
