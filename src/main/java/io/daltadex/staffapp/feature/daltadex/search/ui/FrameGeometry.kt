package io.daltadex.staffapp.feature.daltadex.search.ui

/**
 * Геометрия кадра для проекции координат.
 *
 * @param mirrored кадр зеркален относительно экрана.
 */
data class FrameGeometry(
    val width: Int,
    val height: Int,
    val mirrored: Boolean = false,
)
