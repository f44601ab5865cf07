package io.daltadex.sdk.recognizer

/**
 * Axis-aligned rectangle in normalized [0..1] coordinates, also used as the type for ROI in
 * [ImageFrame].
 */
public data class NormalizedRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Negative when the edges are inverted; only isValid guarantees a positive size.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** True when all edges are inside [0..1] and the rectangle has positive area. */
    val isValid: Boolean
        get() = left in 0f..1f && top in 0f..1f &&
            right in 0f..1f && bottom in 0f..1f &&
            right > left && bottom > top

    /**
     * Edges are inclusive, so border points count as inside. An inverted rectangle contains no
     * point.
     */
    operator fun contains(point: NormalizedPoint): Boolean =
        point.x in left..right && point.y in top..bottom

    public companion object {
        val FULL: NormalizedRect = NormalizedRect(0f, 0f, 1f, 1f)
    }
}
