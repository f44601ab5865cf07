/*
 * Keeps benchmarks in a plain HashMap, so they last only as long as this instance.
 */
package io.daltadex.sdk.core

import io.daltadex.sdk.recognizer.DeviceBenchmark

/** In-memory [BenchmarkCache]: бенчмарк живёт в рамках запуска процесса. */
public class MemoryBenchmarkCache : BenchmarkCache {
    private val values = HashMap<String, DeviceBenchmark>()

    override fun load(key: String): DeviceBenchmark? = values[key]

    override fun store(
        key: String,
        value: DeviceBenchmark,
    ) {
        // Storing under an existing key replaces the earlier benchmark.
        values[key] = value
    }
}
