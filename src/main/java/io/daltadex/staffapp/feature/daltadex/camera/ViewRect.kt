package io.daltadex.staffapp.feature.daltadex.camera

/**
 * Прямоугольник в координатах view; границы включены в [contains].
 */
data class ViewRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /**
     * Edges count as inside; if right < left or bottom < top, no point is contained.
     */
    fun contains(point: ViewPoint): Boolean =
        point.x in left..right && point.y in top..bottom
}
