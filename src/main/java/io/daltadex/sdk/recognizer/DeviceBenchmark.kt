package io.daltadex.sdk.recognizer

/**
 * Benchmark result: the chosen profile, latency percentiles, number of runs, the accelerator used,
 * and whether the result came from a cache ([fromCache]).
 */
public data class DeviceBenchmark(
    val profile: PerformanceProfile,
    val p50Ms: Double,
    val p95Ms: Double,
    val runs: Int,
    val accelerator: Accelerator,
    val fromCache: Boolean,
)
