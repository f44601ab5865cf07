/*
 * Turns one benchmark run into a CSV row whose cells line up with CSV_HEADER. csvRow gathers
 * strings from RunMeta, the optional benchmark's profile, accelerator and p95, then the frame
 * count, fps and p50/p95 pairs per stage. It formats every number through one and escapes each
 * cell before joining.
 */
package io.daltadex.sdk.core.bench

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * A single benchmark run, rendered as one CSV row. All timings are
 * milliseconds formatted to one decimal.
 */
data class BenchmarkReport(
    val meta: RunMeta,
    val frames: Int,
    val fps: Double,
    val total: Quantiles,
    val preprocess: Quantiles,
    val detector: Quantiles,
    val postprocess: Quantiles,
    val recognition: Quantiles,
    val boxesP95: Double,
    val ramPeakMb: Long,
) {
    /** One CSV row, columns in [CSV_HEADER] order. */
    fun csvRow(): String {
        // The benchmark is nullable, so its three cells fall back to empty strings and the row
        // keeps the header's 22 columns.
        val bench = meta.benchmark
        val cells = listOf(
            meta.device,
            meta.os,
            meta.sdkVersion,
            meta.modelVersion,
            meta.scenario,
            bench?.profile?.name ?: "",
            bench?.accelerator?.name ?: "",
            bench?.let { ms(it.p95Ms) } ?: "",
            frames.toString(),
            one(fps),
            ms(total.p50), ms(total.p95),
            ms(preprocess.p50), ms(preprocess.p95),
            ms(detector.p50), ms(detector.p95),
            ms(postprocess.p50), ms(postprocess.p95),
            ms(recognition.p50), ms(recognition.p95),
            one(boxesP95),
            ramPeakMb.toString(),
        )
        // Escaping each cell on its own keeps a comma inside, say, a device name from shifting
        // later columns.
        return cells.joinToString(",") { it.csvEscape() }
    }

    companion object {
        const val CSV_HEADER: String =
            "device,os,sdk,model,scenario,profile,accelerator," +
                "bench_p95_ms,frames,fps," +
                "total_p50_ms,total_p95_ms,pre_p50_ms,pre_p95_ms,det_p50_ms,det_p95_ms," +
                "post_p50_ms,post_p95_ms,rec_p50_ms,rec_p95_ms,boxes_p95,ram_peak_mb"

        private fun ms(v: Double): String = one(v)

        // One decimal via integer math on rounded tenths, so the separator is always a dot.
        private fun one(v: Double): String {
            // For example, 12.34 scales to 123, and then integer division and remainder give "12"
            // and "3".
            val tenths = (v * TENTHS).roundToLong() // tenths rounds
            return "${tenths / TENTHS_LONG}.${abs(tenths % TENTHS_LONG)}" // 5 → "5.0"
        }

        private const val TENTHS: Double = 10.0
        private const val TENTHS_LONG: Long = 10

        /**
         * A cell holding a comma, quote or newline is wrapped in quotes with inner quotes doubled,
         * so a"b becomes "a""b".
         */
        private fun String.csvEscape(): String =
            if (any { it == ',' || it == '"' || it == '\n' }) {
                "\"" + replace("\"", "\"\"") + "\""
            } else {
                this
            }
    }
}
