package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

private const val HALF = 0.5f

/** The center of a normalized frame. */
val FRAME_CENTER = NormalizedPoint(HALF, HALF)

/** Intersection-over-union of two normalized rects in `[0..1]`; 0 for an empty union. */
fun NormalizedRect.iou(other: NormalizedRect): Float {
    // Clamped to 0 so disjoint rects give no overlap instead of a negative width or height.
    val interW = max(0f, min(right, other.right) - max(left, other.left))
    val interH = max(0f, min(bottom, other.bottom) - max(top, other.top))
    val intersection = interW * interH
    // Union by inclusion-exclusion. Example: 0.5×0.5 squares offset by 0.25 horizontally give
    // intersection 0.125, union 0.375 and IoU 1/3.
    val union = width * height + other.width * other.height - intersection
    return if (union <= 0f) 0f else intersection / union
}

/** Center of a normalized rect in the same coordinate space. */
val NormalizedRect.center: NormalizedPoint
    get() = NormalizedPoint(x = (left + right) / 2f, y = (top + bottom) / 2f)

/** Euclidean distance between two normalized points. */
fun NormalizedPoint.distanceTo(other: NormalizedPoint): Float {
    val dx = x - other.x
    val dy = y - other.y
    return sqrt(dx * dx + dy * dy)
}

/** Distance between the centers of two normalized rects. */
fun NormalizedRect.centerDistance(other: NormalizedRect): Float = center.distanceTo(other.center)

/**
 * Centroid of a polygon; [FRAME_CENTER] for an empty polygon.
 */
fun List<NormalizedPoint>.centroid(): NormalizedPoint {
    if (isEmpty()) return FRAME_CENTER
    // Summed as Double to limit float rounding over many points before the single division.
    val cx = sumOf { it.x.toDouble() }.toFloat() / size
    val cy = sumOf { it.y.toDouble() }.toFloat() / size
    return NormalizedPoint(cx, cy)
}
