/*
 * Keeps one SoundPool, a cache from raw resource id to sample id, and a set of samples still
 * loading. play either loads a new sample and marks it pending, or plays one that has already
 * loaded. The load-complete listener plays a pending sample once. Calls made while a sample is
 * pending are dropped, not queued.
 */
package com.melledor.common.config

import android.media.AudioAttributes
import android.media.SoundPool
import app.utils2.AppUtils

/**
 * The app-wide player for short sound effects, set up once by ACZApplication. An effect is a raw
 * resource: it is decoded into the SoundPool on its first play and played from memory after that,
 * so effects can sound over the lesson audio of MediaPlayerManager.
 */
object MediaPlayerWrapper {

    private var soundPool: SoundPool? = null
    // raw resource id -> SoundPool sample id
    private val sampleIds = HashMap<Int, Int>()
    // samples still decoding; each is played once its load completes
    private val pendingSamples = HashSet<Int>()

    fun init() {
        // Repeat init calls keep the existing pool.
        if (soundPool != null) return
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most four effects sound at the same time.
        soundPool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build().apply {
            setOnLoadCompleteListener { pool, sampleId, status ->
                if (pendingSamples.remove(sampleId) && status == 0) {
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f)
                }
            }
        }
    }

    /**
     * Plays the effect once. Before init nothing is played.
     */
    fun play(rawResId: Int) {
        val pool = soundPool ?: return
        val sampleId = sampleIds[rawResId]
        if (sampleId == null) {
            val newSampleId = pool.load(AppUtils.getApplication(), rawResId, 1)
            sampleIds[rawResId] = newSampleId
            pendingSamples.add(newSampleId)
        } else if (!pendingSamples.contains(sampleId)) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            pool.play(sampleId, 1f, 1f, 1, 0, 1f)
        }
    }
}
