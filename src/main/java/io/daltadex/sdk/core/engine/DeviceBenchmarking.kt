/*
 * Measures on-device latency of a detector followed by a recognizer and turns it into a
 * performance profile. run uses RAM and any cached result to choose how many timed runs to
 * request. measure then executes one untimed warm-up pair, repeats timed pairs within a time
 * budget and rejects non-finite outputs. The millisecond samples go through a nearest-rank
 * percentile, and p95 picks the profile through ProfileThresholds. A fresh result is written to
 * the cache under cacheKey unless RAM is low.
 */
package io.daltadex.sdk.core.engine

import io.daltadex.sdk.core.BenchmarkCache
import io.daltadex.sdk.core.DeviceInfo
import io.daltadex.sdk.core.runtime.InferenceSession
import io.daltadex.sdk.core.runtime.elementCount
import io.daltadex.sdk.recognizer.DeviceBenchmark
import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.sdk.recognizer.PerformanceProfile
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import kotlin.math.ceil
import kotlin.time.TimeSource

/**
 * Производительный benchmark на устройстве: smoke-прогон моделей,
 * замер латентности median/p95 на оба кадра цикла, классификация профиля.
 */
internal class DeviceBenchmarking(
    private val thresholds: ProfileThresholds,
    private val device: DeviceInfo,
    private val cache: BenchmarkCache?,
) {

    fun run(detector: InferenceSession, recognizer: InferenceSession, cacheKey: String): DeviceBenchmark {
        // Unknown RAM (null totalRamMb) counts as enough memory, and low RAM also skips the cache
        // lookup on the next line.
        val lowRam = device.totalRamMb?.let { it < thresholds.minRamMb } ?: false
        val cached = if (!lowRam) cache?.load(cacheKey) else null
        // With defaults, a cold device asks for 20 runs, while a cache hit or low RAM asks for
        // only 1.
        val maxRuns = if (cached == null && !lowRam) thresholds.maxRuns else thresholds.smokeRuns

        val samples = measure(detector, recognizer, maxRuns)

        // Закэшированный результат отдаётся с пометкой fromCache = true;
        // свежий замер в этом случае служит только smoke-проверкой.
        if (cached != null) return cached.copy(fromCache = true)

        val p50 = percentile(samples, MEDIAN)
        val p95 = percentile(samples, P95)
        // При нехватке RAM профиль OFF независимо от латентности.
        val profile = if (lowRam) PerformanceProfile.OFF else thresholds.classify(p95)
        val result = DeviceBenchmark(
            profile = profile,
            p50Ms = p50,
            p95Ms = p95,
            runs = samples.size,
            accelerator = detector.accelerator,
            fromCache = false,
        )
        // Cache hits have already returned, so only fresh measurements from devices with enough
        // RAM are stored.
        if (!lowRam) cache?.store(cacheKey, result)
        return result
    }

    /**
     * Returns one sample per timed detector-plus-recognizer pair; any exception from run or
     * checkFinite propagates to the caller.
     */
    private fun measure(detector: InferenceSession, recognizer: InferenceSession, maxRuns: Int): List<Double> {
        // Zero-filled buffers sized from each shape are reused for every pass.
        val detIn = FloatArray(elementCount(detector.inputShape))
        val detOut = FloatArray(elementCount(detector.outputShape))
        val recIn = FloatArray(elementCount(recognizer.inputShape))
        val recOut = FloatArray(elementCount(recognizer.outputShape))

        // Прогрев и smoke-проверка выходов; время прогрева входит в бюджет.
        val started = TimeSource.Monotonic.markNow()
        detector.run(detIn, detOut)
        recognizer.run(recIn, recOut)
        checkFinite(detOut, recOut)

        val samples = ArrayList<Double>(maxRuns)
        while (samples.size < maxRuns) {
            // Бюджет времени обрезает лишние прогоны, но не раньше minRuns
            // (или maxRuns, если он меньше).
            val exhausted = started.elapsedNow().inWholeMilliseconds >= thresholds.budgetMs
            // With defaults, once 2000 ms have passed since warm-up began, the loop stops as soon
            // as it has 3 samples; for a one-run smoke pass, min(3, 1) = 1.
            if (exhausted && samples.size >= minOf(thresholds.minRuns, maxRuns)) break
            val mark = TimeSource.Monotonic.markNow()
            detector.run(detIn, detOut)
            recognizer.run(recIn, recOut)
            // Whole microseconds divided by 1000.0 keep fractions, e.g. 12345 µs becomes 12.345
            // ms.
            samples += mark.elapsedNow().inWholeMicroseconds / MICROS_PER_MS
        }
        checkFinite(detOut, recOut) // smoke на выходах (NaN/Inf)
        return samples
    }

    private fun checkFinite(vararg outputs: FloatArray) {
        // Any NaN or infinity in either output aborts with MODEL_LOAD_FAILED.
        if (outputs.any { output -> output.any { !it.isFinite() } }) {
            throw RecognizerException(
                RecognizerErrorCode.MODEL_LOAD_FAILED,
                "Smoke-тест: нечисловой выход", ModelLoadFailure.FILE,
            )
        }
    }

    companion object {
        private const val MICROS_PER_MS = 1000.0
        private const val MEDIAN = 0.5
        private const val P95 = 0.95

        /** Квантиль по отсортированной выборке (nearest-rank). */
        fun percentile(values: List<Double>, q: Double): Double {
            if (values.isEmpty()) return 0.0
            val sorted = values.sorted()
            // Rank is ceil(n·q) clamped to 1..n: for 3 samples, q=0.5 gives rank 2 (the middle)
            // and q=0.95 gives rank 3 (the maximum).
            val rank = ceil(sorted.size * q).toInt().coerceIn(1, sorted.size)
            return sorted[rank - 1]
        }
    }
}
