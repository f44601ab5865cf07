package io.daltadex.sdk.core.engine

import io.daltadex.sdk.recognizer.PerformanceProfile

/** Порог задержки: кадр укладывается → профиль, не укладывается → следующий. */
data class ProfileThresholds(
    val highMs: Double = 60.0,
    val midMs: Double = 150.0,
    val lowMs: Double = 400.0,
    /** Порог RAM, ниже которого выбирается профиль OFF. */
    val minRamMb: Long = 2048L,
    /** Лимит прогонов benchmark. */
    val maxRuns: Int = 20,
    /** Минимум прогонов benchmark даже после исчерпания бюджета времени. */
    val minRuns: Int = 3,
    /** Smoke-прогонов при наличии кэша или нехватке RAM. */
    val smokeRuns: Int = 1,
    /** Бюджет времени производительного benchmark. */
    val budgetMs: Long = 2_000L,
) {
    /** Профиль по p95-латентности; выше lowMs — OFF. */
    fun classify(p95Ms: Double) = when {
        // Bounds are inclusive and checked from fastest upward, so 60.0 is HIGH, 60.1 is MID, and
        // anything above lowMs is OFF.
        p95Ms <= highMs -> PerformanceProfile.HIGH
        p95Ms <= midMs -> PerformanceProfile.MID
        p95Ms <= lowMs -> PerformanceProfile.LOW
        else -> PerformanceProfile.OFF
    }
}
