package io.daltadex.staffapp.feature.daltadex.search.ui

/**
 * Пороги проверки качества кадра.
 */
data class QualityConfig(
    // Освещение.
    val darkMeanLuma: Int = 45,
    val darkSustainMs: Long = 2_000,          // как долго должно держаться «темно».
    val glareLuma: Int = 250,
    val glareFraction: Float = 0.06f,         // доля почти выжженных пикселей.
    // Резкость и контраст.
    val blurLaplacianVariance: Double = 30.0,
    val blurMinStdDev: Double = 12.0,
    // Геометрия.
    val minBlockHeightPx: Float = 12f,
    val maxTiltDeg: Float = 45f,
    val digitAspect: Float = 0.6f,
    val maxCornerDeviationDeg: Float = 30f,
    val minOppositeSideRatio: Float = 0.7f,
    // Гистерезис.
    val sustainMs: Long = 500,
    val hintIntervalMs: Long = 3_000,         // интервал между повторами подсказки.
    // Минимальное время показа отзыва.
    val minDisplayMs: Long = 1_500,
)
