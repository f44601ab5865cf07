package io.daltadex.staffapp.feature.daltadex.search.ui

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Decides which (if any) [ImageHint] to show, from per-frame image metrics.
 *
 * Pure logic: luma metrics come from a [LumaImage] and geometry is derived
 * from [DetectedBlocks]. A condition must hold continuously for its sustain
 * window ([QualityConfig.darkSustainMs] for [ImageHint.DARK],
 * [QualityConfig.sustainMs] otherwise) before a hint may appear, and a shown
 * hint stays at least [QualityConfig.minDisplayMs] before it may be replaced.
 * A new hint is shown at most once per [QualityConfig.hintIntervalMs]. When
 * several conditions qualify at once, the first in [ImageHint] order wins.
 */
class QualityAdvisor(private val config: QualityConfig = QualityConfig()) {

    private val since = HashMap<ImageHint, Long>()
    private var current: ImageHint? = null
    private var shownAtMs: Long? = null

    /** The hint currently on screen, or `null`. */
    val hint: ImageHint? get() = current

    /** Evaluates one frame and returns the hint to display, if any. */
    fun evaluate(luma: LumaImage?, blocks: DetectedBlocks, nowMs: Long): ImageHint? {
        val active = violations(measure(luma, blocks))
        for (h in ImageHint.entries) {
            // Record only the first frame a condition holds, and drop it once it lapses, so the
            // sustain window always measures an unbroken run.
            if (h in active) since.getOrPut(h) { nowMs } else since.remove(h)
        }
        // ImageHint declaration order is the priority when several conditions are sustained
        // together.
        val candidate = ImageHint.entries.firstOrNull { h ->
            val started = since[h] ?: return@firstOrNull false
            nowMs - started >= sustainOf(h)
        }
        current = next(candidate, active, nowMs)
        return current
    }

    /** Forgets the sustained conditions and the shown hint. */
    fun reset() {
        // shownAtMs is kept, so after a reset the hint interval still runs from the last hint
        // shown.
        since.clear()
        current = null
    }

    private fun next(candidate: ImageHint?, active: Set<ImageHint>, nowMs: Long): ImageHint? {
        val shown = current
        val shownAt = shownAtMs
        // Keep the shown hint while it is still violated or not shown long
        // enough.
        if (shown != null && shownAt != null) {
            val stillTrue = shown in active
            val dwellDone = nowMs - shownAt >= config.minDisplayMs
            // While the shown hint is kept, a higher-priority candidate cannot replace it.
            if (stillTrue || !dwellDone) return shown
        }
        // The interval counts from when the previous hint appeared. shownAtMs is only set when a
        // new hint is chosen, so a kept hint does not restart it.
        return if (candidate != null && (shownAt == null || nowMs - shownAt >= config.hintIntervalMs)) {
            shownAtMs = nowMs
            candidate
        } else {
            null
        }
    }

    private fun sustainOf(hint: ImageHint): Long =
        if (hint == ImageHint.DARK) config.darkSustainMs else config.sustainMs

    /** Which conditions are violated for the given metrics. */
    private fun violations(m: QualityMetrics): Set<ImageHint> = buildSet {
        if (m.meanLuma < config.darkMeanLuma) add(ImageHint.DARK)
        if (m.glareFraction >= config.glareFraction) add(ImageHint.GLARE)
        // The contrast gate keeps flat, featureless frames from reading as blurred, since they
        // also have a low Laplacian variance.
        if (m.lumaStdDev >= config.blurMinStdDev &&
            m.laplacianVariance < config.blurLaplacianVariance
        ) add(ImageHint.BLUR)
        val height = m.medianBlockHeightPx
        // With no quads the height is null, so TOO_FAR cannot fire.
        if (height != null && height < config.minBlockHeightPx) add(ImageHint.TOO_FAR)
        val skewed = m.skewedFraction
        // SKEWED fires when at least half of the quads are skewed.
        if (skewed != null && skewed >= HALF) add(ImageHint.SKEWED)
    }

    // -- measurement ------------------------------------------------------

    /**
     * Computes the frame's measurable properties: photometric ([LumaImage]
     * stats — mean luma, glare share, contrast, Laplacian sharpness) and
     * geometric (quadrilateral block heights and skew from [DetectedBlocks]).
     */
    fun measure(luma: LumaImage?, blocks: DetectedBlocks): QualityMetrics {
        // Without an image the stats cannot trigger DARK, GLARE or BLUR. A mean of 128 is not
        // dark, glare is 0, and a Laplacian of MAX_VALUE is never below the blur threshold.
        val stats = luma?.let { lumaStats(it) } ?: LumaStats(
            NEUTRAL_LUMA, 0.0, 0.0, Double.MAX_VALUE,
        )
        val quads = blocks.blocks
            .filter { it.polygon.size == QUAD }
            .map { quadGeometry(it, blocks) }
        return QualityMetrics(
            meanLuma = stats.mean,
            glareFraction = stats.glare,
            lumaStdDev = stats.stdDev,
            laplacianVariance = stats.laplacian,
            medianBlockHeightPx = quads.map { it.heightPx }.median(),
            skewedFraction = quads.takeIf { it.isNotEmpty() }
                ?.let { list -> list.count { it.skewed }.toFloat() / list.size },
        )
    }

    private class LumaStats(val mean: Double, val glare: Double, val stdDev: Double, val laplacian: Double)

    private fun lumaStats(image: LumaImage): LumaStats {
        val total = image.width * image.height
        var sum = 0.0
        var sumSq = 0.0
        var bright = 0
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val v = image[x, y].toDouble()
                sum += v
                sumSq += v * v
                if (v >= config.glareLuma) bright++
            }
        }
        val mean = sum / total
        /**
         * E[x²] − mean² can come out slightly negative from rounding, which would make sqrt return
         * NaN.
         */
        val variance = (sumSq / total - mean * mean).coerceAtLeast(0.0)
        return LumaStats(
            mean = mean,
            glare = bright.toDouble() / total,
            stdDev = sqrt(variance),
            laplacian = laplacianVariance(image),
        )
    }

    private fun laplacianVariance(image: LumaImage): Double {
        // A 3×3 neighbourhood needs at least one interior pixel. This keeps n above zero, and the
        // MAX_VALUE result means such images never count as blurred.
        if (image.width < MIN_LAPLACIAN_SIDE || image.height < MIN_LAPLACIAN_SIDE) return Double.MAX_VALUE
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until image.height - 1) {
            for (x in 1 until image.width - 1) {
                // This is the 4-neighbour Laplacian. A flat area gives 0, and a lone 255 pixel
                // among zeros gives −1020.
                val lap = (image[x - 1, y] + image[x + 1, y] + image[x, y - 1] + image[x, y + 1] -
                    LAPLACIAN_CENTER * image[x, y]).toDouble()
                sum += lap
                sumSq += lap * lap
                n++
            }
        }
        val mean = sum / n
        return (sumSq / n - mean * mean).coerceAtLeast(0.0)
    }

    // -- geometry ---------------------------------------------------------

    private class QuadGeometry(val heightPx: Float, val skewed: Boolean)

    private fun quadGeometry(block: DetectedBlocks.Block, frame: DetectedBlocks): QuadGeometry {
        /**
         * Polygon points are treated as fractions of the frame. p0→p1 is the top edge and p1→p2
         * the right edge.
         */
        val p = block.polygon.map {
            Px(it.x * frame.frameWidth, it.y * frame.frameHeight)
        }
        val top = p[0].distanceTo(p[1])
        val right = p[1].distanceTo(p[2])
        val bottom = p[2].distanceTo(p[3])
        val left = p[3].distanceTo(p[0])
        val height = (left + right) / 2f
        val width = (top + bottom) / 2f
        /**
         * For example, a 80 px top and a 100 px bottom give a ratio of 0.8.
         */
        val oppositeRatio = min(ratio(top, bottom), ratio(left, right))
        val worstAngle = (0 until QUAD).maxOf { i ->
            abs(RIGHT_ANGLE - angleAt(p, i))
        }
        val skewed = oppositeRatio < config.minOppositeSideRatio ||
            worstAngle > config.maxCornerDeviationDeg ||
            tiltDeg(width, height, block.digitCount) > config.maxTiltDeg
        return QuadGeometry(height, skewed)
    }

    /**
     * Tilt angle from the filled block's aspect: a head-on block is
     * `chars × height × aspect` wide; a rotated one projects narrower.
     * Returns 0° when the observed aspect is at or above the expected one,
     * or when there are no chars or no height.
     */
    private fun tiltDeg(width: Float, height: Float, chars: Int): Float {
        if (chars <= 0 || height <= 0f) return 0f
        val expectedWidth = chars * config.digitAspect * height
        // For example, 5 chars at aspect 0.6 and height 20 expect a width of 60. A width of 30
        // gives cos 0.5, which is 60° of tilt. A wider block clamps to 0°.
        val cos = (width / expectedWidth).coerceIn(0f, 1f)
        return (acos(cos.toDouble()) * DEG_PER_RAD).toFloat()
    }

    private fun ratio(a: Float, b: Float): Float {
        val hi = maxOf(a, b)
        return if (hi <= 0f) 1f else min(a, b) / hi
    }

    private fun angleAt(p: List<Px>, i: Int): Float {
        val prev = p[(i - 1 + QUAD) % QUAD]
        val cur = p[i]
        val next = p[(i + 1) % QUAD]
        val ax = prev.x - cur.x
        val ay = prev.y - cur.y
        val bx = next.x - cur.x
        val by = next.y - cur.y
        val norm = sqrt(ax * ax + ay * ay) * sqrt(bx * bx + by * by)
        // A corner formed by coincident points counts as a right angle, so it never marks the quad
        // skewed.
        if (norm <= 0f) return RIGHT_ANGLE
        val cos = ((ax * bx + ay * by) / norm).coerceIn(-1f, 1f)
        return (acos(cos.toDouble()) * DEG_PER_RAD).toFloat()
    }

    private fun List<Float>.median(): Float? {
        if (isEmpty()) return null
        val sorted = sorted()
        val mid = size / 2
        // An even-sized list averages its middle pair, so [10, 20, 30, 40] gives 25.
        return if (size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2f
    }

    private class Px(val x: Float, val y: Float) {
        fun distanceTo(o: Px): Float {
            val dx = x - o.x
            val dy = y - o.y
            return sqrt(dx * dx + dy * dy)
        }
    }

    private companion object {
        /** Luma assumed when no image is available — neutral (no false dark). */
        const val NEUTRAL_LUMA = 128.0
        const val QUAD = 4
        const val HALF = 0.5f
        const val RIGHT_ANGLE = 90f
        const val MIN_LAPLACIAN_SIDE = 3
        const val LAPLACIAN_CENTER = 4
        const val DEG_PER_RAD = 57.29577951308232
    }
}
