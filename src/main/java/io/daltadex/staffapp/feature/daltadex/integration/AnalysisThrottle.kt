package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.sdk.recognizer.PerformanceProfile
import io.daltadex.staffapp.feature.daltadex.search.core.DeviceProfile
import kotlin.collections.ArrayDeque
import kotlin.math.ceil
import kotlin.math.min

/**
 * Ограничивает скорость анализа кадров по профилю устройства и наблюдаемой latency.
 *
 * Два рычага, сводимые к одному трёхуровневому профилю:
 *  • Latency: p95 длительности обработки кадров в окне сравнивается с бюджетом
 *    интервала кадра текущего профиля; устойчивое превышение снижает его на ступень
 *    (`HIGH -> MID -> LOW`).
 *  • Economy: ручной выключатель, при котором профиль всегда `LOW`.
 */
class AnalysisThrottle(
    baseline: DeviceProfile = DeviceProfile.MID,
    /** Потолок скорости анализа; `null` или не положительное значение - только по профилю. */
    private val targetFps: Int? = null,
    private val windowMs: Long = DEFAULT_WINDOW_MS,
    private val minSamples: Int = MIN_SAMPLES,
    private val onLowered: (DeviceProfile) -> Unit = {},
) {
    /** Ручной выключатель экономии: при нём профиль всегда `LOW`. */
    @Volatile
    var economy: Boolean = false

    /** Стартовый профиль; latency может лишь снизить его. */
    @Volatile
    var baseline: DeviceProfile = baseline

    /** Потолок тактики по наблюдаемой latency; спускается только [onFrameProcessed]. */
    @Volatile
    private var latencyCap: DeviceProfile = DeviceProfile.HIGH

    /** Текущий профиль с учётом экономии и latency. */
    val profile: DeviceProfile
        get() = if (economy) DeviceProfile.LOW else maxOf(baseline, latencyCap)

    // Null until the first frame, so the first frame is always admitted.
    private var lastAdmittedMs: Long? = null

    /** С каких пор наблюдаемый p95 превышает бюджет интервала текущего профиля. */
    private var overBudgetSinceMs: Long? = null

    // Pairs of (arrival time, processing duration), oldest first.
    private val samples = ArrayDeque<Pair<Long, Long>>()

    /** Пропускать ли кадр на [nowMs]. */
    fun admit(nowMs: Long): Boolean {
        val last = lastAdmittedMs
        // ADMIT_TOLERANCE допускает кадр, пришедший чуть раньше целевого интервала.
        val admit = last == null || nowMs - last >= intervalMs(profile) * ADMIT_TOLERANCE
        if (admit) lastAdmittedMs = nowMs
        return admit
    }

    /** Записывает занятость распознавателя; устойчивое превышение снижает профиль на ступень. */
    fun onFrameProcessed(nowMs: Long, durationMs: Long) {
        samples.addLast(nowMs to durationMs)
        // Never empties: the sample just added is never older than the window.
        while (samples.first().first < nowMs - windowMs) samples.removeFirst()

        val current = profile
        // In economy the profile is already LOW, so latency cannot lower it further.
        val overBudget =
            !economy &&
                samples.size >= minSamples &&
                p95() > intervalMs(current)
        if (!overBudget) {
            overBudgetSinceMs = null
            return
        }

        // Records the start of an over-budget run; any in-budget sample ends the run at the line
        // above.
        val since = overBudgetSinceMs ?: nowMs.also { overBudgetSinceMs = it }
        // Lowers only after the budget has been exceeded for a full window; LOW is the floor.
        if (nowMs - since < windowMs || current == DeviceProfile.LOW) return

        val lowered = lower(current)
        latencyCap = lowered
        // The new profile is judged on fresh samples; at least minSamples must build up again.
        samples.clear()
        overBudgetSinceMs = null
        // The callback fires only on reaching LOW, not on the HIGH -> MID step.
        if (lowered == DeviceProfile.LOW) onLowered(lowered)
    }

    private fun p95(): Long {
        val sorted = samples.map { it.second }.sorted()
        // Nearest-rank percentile: 5 samples give rank 5 (the maximum), 20 samples give rank 19.
        val rank = ceil(sorted.size * P95).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }

    private fun intervalMs(profile: DeviceProfile): Long {
        // Целевой FPS не выше FPS профиля; не положительный игнорируется.
        val target = targetFps?.takeIf { it > 0 }
        val rate = if (target != null) min(target, fps(profile)) else fps(profile)
        // Integer division: 30 fps gives 33 ms.
        return MS_PER_SECOND / rate
    }

    companion object {
        /** FPS ступени sdk для профиля. */
        fun fps(profile: DeviceProfile): Int =
            when (profile) {
                DeviceProfile.HIGH -> PerformanceProfile.HIGH.targetFps
                DeviceProfile.MID -> PerformanceProfile.MID.targetFps
                DeviceProfile.LOW -> PerformanceProfile.LOW.targetFps
            }

        const val DEFAULT_WINDOW_MS = 5_000L

        private const val MIN_SAMPLES = 5
        private const val P95 = 0.95
        private const val MS_PER_SECOND = 1_000L

        private const val ADMIT_TOLERANCE = 0.9

        private fun lower(profile: DeviceProfile): DeviceProfile =
            when (profile) {
                DeviceProfile.HIGH -> DeviceProfile.MID
                DeviceProfile.MID, DeviceProfile.LOW -> DeviceProfile.LOW
            }
    }
}
