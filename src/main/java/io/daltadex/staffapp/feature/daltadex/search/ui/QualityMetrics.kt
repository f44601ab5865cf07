package io.daltadex.staffapp.feature.daltadex.search.ui

/** Метрики качества кадра. */
data class QualityMetrics(
    val meanLuma: Double,
    val glareFraction: Double,
    val lumaStdDev: Double,
    val laplacianVariance: Double,
    /** Медиана высоты блоков в px или null. */
    val medianBlockHeightPx: Float?,
    /** Доля блоков со скошенной осью или null. */
    val skewedFraction: Float?,
)
