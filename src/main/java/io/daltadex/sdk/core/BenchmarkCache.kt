/*
 * Defines a string-keyed store for device benchmark results, plus a codec that turns a
 * DeviceBenchmark into one semicolon-separated line and back. decode expects the field order that
 * encode writes: profile, p50, p95, runs, accelerator.
 */
package io.daltadex.sdk.core

import io.daltadex.sdk.recognizer.Accelerator
import io.daltadex.sdk.recognizer.DeviceBenchmark
import io.daltadex.sdk.recognizer.PerformanceProfile

/**
 * Хранилище результатов бенчмарка по строковому ключу. Для тестов и десктопа
 * хватает [MemoryBenchmarkCache].
 */
public interface BenchmarkCache {
    public fun load(key: String): DeviceBenchmark?
    public fun store(key: String, value: DeviceBenchmark)

    public companion object {
        // The number of fields encode writes; decode rejects a line that splits into any other
        // count.
        private const val FIELDS = 5

        /** Простой линейный формат `profile;p50;p95;runs;accelerator` — без зависимостей. */
        public fun encode(value: DeviceBenchmark): String =
            listOf(
                value.profile.name,
                value.p50Ms,
                value.p95Ms,
                value.runs,
                value.accelerator.name,
            ).joinToString(";")

        public fun decode(text: String): DeviceBenchmark? {
            val parts = text.split(";")
            // A line with three or six parts returns null before any parsing.
            if (parts.size != FIELDS) return null
            // An unknown enum name or a non-numeric field makes parsing throw, and that becomes
            // null; parsed results are marked fromCache.
            return runCatching {
                DeviceBenchmark(
                    profile = PerformanceProfile.valueOf(parts[0]),
                    p50Ms = parts[1].toDouble(),
                    p95Ms = parts[2].toDouble(),
                    runs = parts[3].toInt(),
                    accelerator = Accelerator.valueOf(parts[4]),
                    fromCache = true,
                )
            }.getOrNull()
        }
    }
}
