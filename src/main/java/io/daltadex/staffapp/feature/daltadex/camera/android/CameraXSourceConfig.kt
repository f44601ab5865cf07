package io.daltadex.staffapp.feature.daltadex.camera.android

/**
 * Настройки источника кадров CameraX.
 *
 * @property analysisWidth целевая ширина кадра анализа.
 * @property analysisHeight целевая высота кадра анализа; семантика та же, что у [analysisWidth].
 * @property lensFacing сторона камеры.
 * @property targetRotation целевой поворот кадра анализа; `null` - не задан.
 */
data class CameraXSourceConfig(
    val analysisWidth: Int = 1280,
    val analysisHeight: Int = 720,
    val lensFacing: LensFacing = LensFacing.BACK,
    val targetRotation: Int? = null,
)
