package io.daltadex.staffapp.feature.daltadex.telemetry

import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil

/**
 * Aggregates per-frame analyzed latencies into periodic [PerfStats] and hands them to [onSample].
 * Thread-safe.
 *
 * Window rollover uses a single atomic snapshot swap so a sample reported concurrently with the rollover is either credited to
 * the emitted window or starts the fresh one — never dropped or duplicated.
 */
class PerfSampler(private val nowMs: () -> Long, private val intervalMs: Long = DEFAULT_INTERVAL_MS, private val device: DeviceProbe = DeviceProbe.NONE) {

    private class Window(val startMs: Long, val batteryAtStart: Double?, val latencies: List<Long> = emptyList())

    /**
     * The first window has no starting battery reading, so its batteryDeltaPct is always null.
     */
    private val window = AtomicReference(Window(nowMs(), null))

    /** Receives each completed window's stats. */
    var onSample: (PerfStats) -> Unit = {}

    /** Restarts aggregation, discarding any partial window. */
    fun reset() {
        window.set(newWindow())
    }

    /** Records one analyzed frame; emits stats once [intervalMs] has elapsed since the window start. */
    fun onAnalyzed(latencyMs: Long) {
        while (true) {
            val current = window.get()
            // A new list is built for every frame, so windows are never mutated and compareAndSet
            // compares snapshots by identity.
            val updated = Window(current.startMs, current.batteryAtStart, current.latencies + latencyMs)
            // The frame that crosses the interval is counted in the window being emitted.
            if (nowMs() - current.startMs >= intervalMs) {
                if (window.compareAndSet(current, newWindow())) {
                    // The callback runs on the reporting thread, only after a successful swap, so
                    // each window is emitted once.
                    stats(updated)?.let(onSample)
                    return
                }
            } else {
                if (window.compareAndSet(current, updated)) return
            }
        }
    }

    /** Returns the pending window's stats, if it has frames, and starts a new window. */
    fun flush(): PerfStats? = stats(window.getAndSet(newWindow()))

    private fun newWindow() = Window(nowMs(), device.batteryPercent())

    private fun stats(window: Window): PerfStats? {
        if (window.latencies.isEmpty()) return null
        // Elapsed time is at least 1 ms. For example, 900 frames over 30_000 ms give 30 fps.
        val elapsedSec = (nowMs() - window.startMs).coerceAtLeast(1L) / MS_PER_SECOND
        val sorted = window.latencies.sorted()
        val batteryNow = device.batteryPercent()
        return PerfStats(
            fps = window.latencies.size / elapsedSec,
            latencyP50Ms = percentile(sorted, P50).toDouble(),
            latencyP95Ms = percentile(sorted, P95).toDouble(),
            memoryMb = device.memoryMb(),
            thermal = device.thermal(),
            batteryPctDelta = if (batteryNow != null && window.batteryAtStart != null) batteryNow - window.batteryAtStart else null,
        )
    }

    companion object {
        const val DEFAULT_INTERVAL_MS = 30_000L
        private const val MS_PER_SECOND = 1000.0
        private const val P50 = 0.5
        private const val P95 = 0.95

        /**
         * Nearest-rank percentile. For 10 values, P95 picks index ceil(9.5)-1 = 9 and P50 picks
         * index 4. Callers must not pass an empty list.
         */
        internal fun percentile(sorted: List<Long>, fraction: Double): Long = sorted[(ceil(sorted.size * fraction).toInt() - 1).coerceIn(0, sorted.lastIndex)]
    }
}
