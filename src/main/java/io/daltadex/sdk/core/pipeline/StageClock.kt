package io.daltadex.sdk.core.pipeline

import kotlin.time.TimeSource

/**
 * Секундомер стадий.
 */
class StageClock {
    private var mark = TimeSource.Monotonic.markNow()

    /** Мс с прошлого вызова (или конструктора); перезапускает секундомер. */
    fun lap(): Double {
        // Whole microseconds divided by 1000.0 keep fractions, e.g. 1534 µs gives 1.534 ms.
        val elapsed = mark.elapsedNow().inWholeMicroseconds / MICROS_PER_MS
        mark = TimeSource.Monotonic.markNow()
        return elapsed
    }

    private companion object {
        const val MICROS_PER_MS = 1_000.0
    }
}
