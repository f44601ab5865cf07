package io.daltadex.sdk.core.bench

import io.daltadex.sdk.core.pipeline.StageTimings

/**
 * Накопитель сырья бенчмарка: время каждого frame, разбивку по стадиям и
 * пиковый RAM процесса. Отчёт выпускает [report].
 *
 * Чистый: ничего не читает сам. Платформа кормит [onFrame] и [onMemory]
 * значениями снаружи — поэтому рекордер тестируется на
 * fixture-последовательностях без устройства.
 */
public class BenchmarkRecorder {
    private var firstMs: Long? = null
    private var lastMs: Long? = null
    private var ramPeakMb: Long = 0
    private val totals = ArrayList<Double>()
    private val stages = ArrayList<StageTimings>()

    /**
     * Учитывает один обработанный frame.
     *
     * @param nowMs часы frame.
     * @param latencyMs полное время frame.
     * @param timings разбивка по стадиям, `null`, если разбивки нет.
     */
    public fun onFrame(
        nowMs: Long,
        latencyMs: Double,
        timings: StageTimings?,
    ) {
        // The first frame's clock fixes the start of the span; later frames only move lastMs.
        if (firstMs == null) firstMs = nowMs
        lastMs = nowMs
        totals += latencyMs
        // Stage quantiles cover only frames with timings, so they may span fewer frames.
        if (timings != null) stages += timings
    }

    /**
     * Запоминает пиковый RAM.
     *
     * @param usedMb занятая память процесса в мегабайтах.
     */
    public fun onMemory(usedMb: Long) {
        // Peak starts at 0, so without any onMemory call the report shows 0.
        ramPeakMb = maxOf(ramPeakMb, usedMb)
    }

    /** @return сколько frame'ов учтено. */
    public val frames: Int get() = totals.size

    /**
     * Выпускает отчёт.
     *
     * FPS считается по межкадровому интервалу steady-state: `(n - 1) / span`.
     * Один или ноль кадров дают `fps = 0` — одной точкой поток не измеришь.
     *
     * @param meta заголовок прогона.
     * @return отчёт.
     */
    public fun report(meta: RunMeta): BenchmarkReport {
        // Null with no frames, one frame, or a last clock not after the first.
        val span = firstMs?.let { start -> lastMs?.takeIf { it > start }?.let { end -> end - start } }
        // E.g. 31 frames from 1000 to 2000 ms: 30 * 1000 / 1000 = 30 fps.
        val fps = if (span != null) (totals.size - 1) * MS_PER_SECOND / span else 0.0
        return BenchmarkReport(
            meta = meta,
            frames = totals.size,
            fps = fps,
            total = Quantiles.of(totals),
            preprocess = Quantiles.of(stages.map { it.preprocessMs }),
            detector = Quantiles.of(stages.map { it.detectorMs }),
            postprocess = Quantiles.of(stages.map { it.postprocessMs }),
            recognition = Quantiles.of(stages.map { it.recognitionMs }),
            boxesP95 = Quantiles.of(stages.map { it.rawBoxes.toDouble() }).p95,
            ramPeakMb = ramPeakMb,
        )
    }

    private companion object {
        const val MS_PER_SECOND = 1000.0
    }
}
