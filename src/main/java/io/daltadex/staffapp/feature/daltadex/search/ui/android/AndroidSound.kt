package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

import io.daltadex.staffapp.feature.daltadex.search.ui.SoundPort

/**
 * The scan chime plays only when the phone is in the **normal** ringer mode; in vibrate or silent mode it
 * stays quiet.
 *
 * A single short [ToneGenerator] tone (no bundled asset) on the notification stream. The generator is
 * created per chime and released shortly after the tone ends; if it cannot be created, nothing plays.
 */
public class AndroidSound(context: Context) : SoundPort {
    private val audio: AudioManager? = context.getSystemService(AudioManager::class.java)

    override fun playFound() {
        // A null AudioManager also fails this check, so the chime is skipped.
        if (audio?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // ToneGenerator's constructor can throw when audio resources are unavailable. A failure
        // means no chime.
        val toneGen = runCatching {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, TONE_VOLUME)
        }.getOrNull() ?: return
        toneGen.startTone(ToneGenerator.TONE_PROP_ACK, TONE_MS)
        // Releasing after twice the tone length (300 ms) lets the 150 ms tone finish. The main
        // looper makes this work from any calling thread.
        Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, TONE_MS.toLong() * 2)
    }

    private companion object {
        const val TONE_VOLUME: Int = 80
        const val TONE_MS: Int = 150
    }
}
