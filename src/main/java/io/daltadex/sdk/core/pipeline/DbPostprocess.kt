/*
 * Turns a text-detector probability map into scored rotated boxes: run scans pixels in row-major
 * order, BinaryMap flood-fills each unvisited above-threshold pixel into a Component, and toBox
 * filters that component and grows its minimum-area rectangle. The visited array lives for one
 * run, so each pixel joins at most one component. Results are ordered by mean probability and
 * capped at maxBoxes.
 */
package io.daltadex.sdk.core.pipeline

import io.daltadex.sdk.core.geometry.Geometry
import io.daltadex.sdk.core.geometry.Point
import io.daltadex.sdk.core.geometry.RotatedRect
import kotlin.math.min

/**
 * DB text detector post-processing:
 * threshold -> connected components (4-connectivity) -> pixel count and mean-prob score
 * check -> convex hull -> minAreaRect -> unclip offset.
 *
 * Coordinates are in probability-map space.
 */
class DbPostprocess(
    private val binarizeThreshold: Float,
    private val boxThreshold: Float,
    private val unclipRatio: Float,
    private val minComponentPixels: Int = MIN_COMPONENT_PIXELS,
    private val maxBoxes: Int = MAX_BOXES,
) {
    data class Box(val rect: RotatedRect, val score: Float)

    fun run(prob: FloatArray, width: Int, height: Int): List<Box> {
        require(prob.size >= width * height)
        val map = BinaryMap(prob, width, height, binarizeThreshold)
        val boxes = ArrayList<Box>()
        for (idx in 0 until width * height) {
            if (!map.isUnvisitedForeground(idx)) continue
            val component = map.fill(idx)
            val box = component.toBox() ?: continue
            boxes += box
        }
        // Sort by score descending and keep at most maxBoxes
        return boxes.sortedByDescending { it.score }.take(maxBoxes)
    }

    private class Component(val pixels: Int, val score: Float, val boundary: List<Point>)

    private fun Component.toBox(): Box? {
        /**
         * Cheap checks come first; score is the mean probability of the component's pixels, so ten
         * pixels averaging 0.55 are dropped when boxThreshold is 0.6.
         */
        if (pixels < minComponentPixels || score < boxThreshold) return null
        val hull = Geometry.convexHull(boundary)
        if (hull.size < 3) return null
        val minRect = Geometry.minAreaRect(hull)
        /**
         * Both sides are at least MIN_SIDE, so the perimeter is at least 8 and the division below
         * cannot be by zero.
         */
        if (min(minRect.width, minRect.height) < MIN_SIDE) return null
        val perimeter = 2 * (minRect.width + minRect.height)
        /**
         * Uses the hull's area but the rectangle's perimeter: a hull area of 100, unclipRatio 1.5
         * and a 20 by 5 rectangle give 100 * 1.5 / 50 = 3.
         */
        val offset = Geometry.polygonArea(hull) * unclipRatio / perimeter
        return Box(minRect.expanded(offset), score)
    }

    /** Binary connectivity view over a probability map. */
    private class BinaryMap(
        private val prob: FloatArray,
        private val w: Int,
        private val h: Int,
        private val thresh: Float,
    ) {
        private val visited = BooleanArray(w * h)
        /**
         * Sized w * h because a pixel is pushed only after being marked visited, so it is pushed
         * at most once.
         */
        private val stack = IntArray(w * h)

        fun isUnvisitedForeground(idx: Int): Boolean = !visited[idx] && prob[idx] > thresh

        private fun isForeground(x: Int, y: Int): Boolean =
            x in 0 until w && y in 0 until h && prob[y * w + x] > thresh

        fun fill(start: Int): Component {
            var stackSize = 0
            stack[stackSize++] = start
            visited[start] = true

            val boundary = ArrayList<Point>()
            var pixels = 0
            var scoreSum = 0.0
            while (stackSize > 0) {
                val idx = stack[--stackSize]
                val x = idx % w
                val y = idx / w
                pixels++
                scoreSum += prob[idx]
                var touchesBackground = false
                for (i in DX.indices) {
                    val nx = x + DX[i]
                    val ny = y + DY[i]
                    // Off-map neighbours count as background, so pixels on the image edge also add
                    // corners.
                    if (!isForeground(nx, ny)) {
                        touchesBackground = true
                    } else {
                        val nIdx = ny * w + nx
                        if (!visited[nIdx]) {
                            visited[nIdx] = true
                            stack[stackSize++] = nIdx
                        }
                    }
                }
                // Only pixels touching background add their corners, which keeps the list the hull
                // works on shorter.
                if (touchesBackground) addPixelCorners(boundary, x.toFloat(), y.toFloat())
            }
            // pixels is at least 1 because the start pixel is always counted.
            return Component(pixels, (scoreSum / pixels).toFloat(), boundary)
        }

        private fun addPixelCorners(out: MutableList<Point>, x: Float, y: Float) {
            out += Point(x, y)
            out += Point(x + 1f, y)
            out += Point(x, y + 1f)
            out += Point(x + 1f, y + 1f)
        }
    }

    companion object {
        /**
         * Paired with DY, these give right, left, down and up, so diagonal-only neighbours form
         * separate components.
         */
        private val DX = intArrayOf(1, -1, 0, 0)
        private val DY = intArrayOf(0, 0, 1, -1)
        private const val MIN_COMPONENT_PIXELS = 6
        const val MAX_BOXES = 50
        private const val MIN_SIDE = 2f
    }
}
