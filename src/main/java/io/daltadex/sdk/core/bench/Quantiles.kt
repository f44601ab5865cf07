/*
 * Reduces a sample list to its median and 95th percentile, each from
 * DeviceBenchmarking.percentile; BenchmarkReport holds one such pair per pipeline stage.
 */
package io.daltadex.sdk.core.bench

import io.daltadex.sdk.core.engine.DeviceBenchmarking

/** p50/p95 of a list of samples. */
data class Quantiles(val p50: Double, val p95: Double) {
    companion object {
        private const val MEDIAN: Double = 0.5
        private const val P95: Double = 0.95

        fun of(values: List<Double>): Quantiles = Quantiles(
            p50 = DeviceBenchmarking.percentile(values, MEDIAN),
            p95 = DeviceBenchmarking.percentile(values, P95),
        )
    }
}
