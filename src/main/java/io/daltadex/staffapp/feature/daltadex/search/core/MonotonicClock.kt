package io.daltadex.staffapp.feature.daltadex.search.core

import kotlin.time.TimeSource

/**
 * A MONOTONIC clock (never goes back, never jumps with the system time).
 *
 * Declared as `fun interface` (SAM): fakes can be a single-method lambda —
 * `MonotonicClock { ... }` instead of `object : MonotonicClock { override fun nowMs() ... }`.
 */
fun interface MonotonicClock {
    fun nowMs(): Long

    companion object {
        /**
         * [TimeSource.Monotonic] marks a start point once and measures from it,
         * so the elapsed value never goes back.
         */
        fun system(): MonotonicClock = TimeSource.Monotonic.asMonotonicClock()
    }
}

/** Milliseconds elapsed on this [kotlin.time.TimeSource] since the clock was created. */
fun TimeSource.asMonotonicClock(): MonotonicClock {
    // The start is marked once, so each clock counts from its own creation. Values from two clocks
    // are not comparable.
    val start = markNow()
    // Truncated to whole milliseconds, so calls less than 1 ms apart can return the same value.
    return MonotonicClock { start.elapsedNow().inWholeMilliseconds }
}
