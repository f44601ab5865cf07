package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlin.time.Clock

/** “Сейчас” инъектится: проверить просрочку, сроки и дроп — без того, чтобы ждать реального. */
fun interface WallClock {
    fun nowMs(): Long

    companion object {
        /**
         * Epoch milliseconds from the system clock; tests pass their own lambda.
         */
        val SYSTEM = WallClock { Clock.System.now().toEpochMilliseconds() }
    }
}
