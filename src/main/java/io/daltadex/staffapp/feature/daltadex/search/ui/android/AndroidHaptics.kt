/*
 * Looks up the device vibrator once at construction, through VibratorManager on Android 12 and
 * later. Each vibrate call then plays one pulse of the given length, or returns without effect
 * when there is no vibrator.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import io.daltadex.staffapp.feature.daltadex.search.ui.HapticsPort

/** A single short tick via the platform [Vibrator]; a no-op on devices without one. */
public class AndroidHaptics(context: Context) : HapticsPort {
    /**
     * This is null when the service is missing or the cast fails, and vibrate then returns at
     * once.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    override fun vibrate(durationMs: Long) {
        // The hasVibrator check runs on each call, so a device that has the service but no
        // vibrator also returns early.
        val v = vibrator?.takeIf { it.hasVibrator() } ?: return
        // From API 26 a one-shot VibrationEffect at default amplitude is used; older versions take
        // only the duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(durationMs)
        }
    }
}
