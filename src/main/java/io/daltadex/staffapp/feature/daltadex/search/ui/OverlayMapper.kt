package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.staffapp.feature.daltadex.camera.PreviewMapper
import io.daltadex.staffapp.feature.daltadex.camera.PreviewScaleType
import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint
import io.daltadex.staffapp.feature.daltadex.camera.ViewRect
import io.daltadex.staffapp.feature.daltadex.search.core.FoundSet
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.TrackedHit
import kotlin.math.sqrt

/**
 * Geometry for the search overlay: maps recognizer polygons into view space through a
 * [PreviewMapper] built from a [FrameGeometry], and lays out the boxes and the hint.
 */
object OverlayMapper {
    /**
     * The mapper for one frame ↔ viewport pair, or null when either is not yet known or has no
     * positive size. The mapping is mirrored when the preview's mirroring differs from the frame's.
     */
    fun mapper(
        frame: FrameGeometry?,
        viewport: ViewportSize?,
        scaleType: PreviewScaleType = PreviewScaleType.FILL_CENTER,
    ): PreviewMapper? {
        val f = frame?.takeIf { it.width > 0 && it.height > 0 } ?: return null
        val v = viewport?.takeIf { it.width > 0f && it.height > 0f } ?: return null
        // Mirroring on both sides cancels out, so it only flips when exactly one side is mirrored.
        return PreviewMapper(f.width, f.height, v.width, v.height, scaleType, mirrorX = v.previewMirrored != f.mirrored)
    }

    /** Builds one [FrameBoxUi] per hit in [found].highlighted (degenerate polygons dropped). */
    fun boxes(found: FoundSet, mode: SearchMode, mapper: PreviewMapper, selectedTrackId: Long?): List<FrameBoxUi> {
        // Numbering uses all hits, not only the highlighted ones, so "place 2 of 3" stays the same
        // when other places are not highlighted.
        val placeIndex = placeIndices(found)
        // Fewer than three points cannot enclose an area, and bounds() would throw on an empty
        // list through minOf.
        return found.highlighted.filter { it.polygon.size >= MIN_POLYGON_POINTS }.map { hit ->
            val points = mapper.toView(hit.polygon)
            val bounds = bounds(points)
            val code = codeText(mode, hit.target.code)
            FrameBoxUi(
                trackId = hit.trackId,
                targetId = hit.target.id,
                code = hit.target.code,
                points = points,
                bounds = bounds,
                number = hit.rank,
                primary = hit.rank == 1,
                placeLabel = placeLabel(hit, placeIndex),
                similar = hit.hasSimilarCode,
                selected = selectedTrackId != null && hit.trackId == selectedTrackId,
                // Whether the hit's whole polygon lies inside the visible preview.
                fullyVisible = mapper.isFullyVisible(normalizedBounds(hit.polygon)),
                description = if (hit.rank == 1) text(UiMessage.A11Y_FRAME_PRIMARY, hit.rank, code) else text(UiMessage.A11Y_FRAME, hit.rank, code),
            )
        }
    }

    /**
     * The box [point] falls in, or lies within [slopPx] of the bounds of, or null. If several match,
     * the one whose centre is nearest the point wins, tie-broken by the lowest [FrameBoxUi.number].
     */
    fun hitTest(boxes: List<FrameBoxUi>, point: ViewPoint, slopPx: Float): FrameBoxUi? {
        val hits = boxes.filter { box ->
            containsPoint(box.points, point) || distanceToRect(box.bounds, point) <= slopPx
        }
        return hits.minWithOrNull(
            compareBy<FrameBoxUi> { distanceSquared(center(it.bounds), point) }.thenBy { it.number },
        )
    }

    /** Ray-casting point-in-polygon; robust to the hit's polygon orientation. */
    fun containsPoint(polygon: List<ViewPoint>, point: ViewPoint): Boolean {
        var inside = false
        // Starting j at the last index closes the polygon with the edge from the last point back
        // to the first. An empty polygon never enters the loop and returns false.
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            // The strict > on both ends makes a vertex lying exactly on the ray's y count for just
            // one of its two edges, so it does not toggle twice.
            val crosses = (a.y > point.y) != (b.y > point.y)
            // Only reached when the edge crosses the point's y, so b.y differs from a.y and the
            // division never divides by zero.
            if (crosses && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) inside = !inside
            j = i
        }
        return inside
    }

    /** Article code in shoes mode, order code otherwise. */
    internal fun codeText(mode: SearchMode, code: String): UiText =
        if (mode == SearchMode.SHOES) text(UiMessage.ARTICLE_CODE, code) else text(UiMessage.ORDER_CODE, code)

    /**
     * 1-based position of each hit among the hits of the same target, for targets in more than one
     * place, numbered by first appearance (track id breaks ties).
     */
    internal fun placeIndices(found: FoundSet): Map<Long, Int> = found.hits
        .filter { it.target.places > 1 }
        .groupBy { it.target.id }
        .flatMap { (_, hits) ->
            hits.sortedWith(compareBy({ it.firstSeenMs }, { it.trackId }))
                .mapIndexed { index, hit -> hit.trackId to index + 1 }
        }
        .toMap()

    /**
     * Hits of single-place targets have no entry, so they get no label.
     */
    internal fun placeLabel(hit: TrackedHit, placeIndex: Map<Long, Int>): UiText? =
        placeIndex[hit.trackId]?.let { text(UiMessage.PLACE_OF, it, hit.target.places) }

    private fun bounds(points: List<ViewPoint>): ViewRect = ViewRect(
        points.minOf { it.x },
        points.minOf { it.y },
        points.maxOf { it.x },
        points.maxOf { it.y },
    )

    /**
     * Built from the raw recognizer polygon, so visibility is checked in frame space.
     */
    private fun normalizedBounds(points: List<NormalizedPoint>): NormalizedRect = NormalizedRect(
        points.minOf { it.x },
        points.minOf { it.y },
        points.maxOf { it.x },
        points.maxOf { it.y },
    )

    private fun center(rect: ViewRect): ViewPoint = ViewPoint((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f)

    /**
     * The squared distance keeps the same order as the real distance without needing a sqrt.
     */
    private fun distanceSquared(a: ViewPoint, b: ViewPoint): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }

    /** 0 inside the rect (on its edge included); the Euclidean gap to the rect otherwise. */
    private fun distanceToRect(rect: ViewRect, point: ViewPoint): Float {
        val gapX = maxOf(rect.left - point.x, 0f, point.x - rect.right)
        val gapY = maxOf(rect.top - point.y, 0f, point.y - rect.bottom)
        return sqrt(gapX * gapX + gapY * gapY)
    }

    /**
     * Where the hint pill goes: the top band unless a box sits there while the bottom band is
     * free. A band counts as busy when a box reaches into it; the top band is used when both are busy.
     */
    internal fun hintPlacement(boxes: List<FrameBoxUi>, viewport: ViewportSize?): HintPlacement {
        if (viewport == null) return HintPlacement.TOP
        val viewportHeight = viewport.height
        val topBand = TOP_HINT_BAND * viewportHeight
        val bottomBand = BOTTOM_HINT_BAND * viewportHeight
        val topBusy = boxes.any { it.bounds.top < topBand }
        // A box makes the bottom band busy only if it reaches below the 55% line and starts above
        // 80% of the height (bottom band plus top band, capped at the viewport). With a height of
        // 1000 that means bottom > 550 and top < 800, so a small box sitting at 850–950 does not
        // push the hint back to the top.
        val bottomBusy = boxes.any { it.bounds.bottom > bottomBand && it.bounds.top < minOf(viewportHeight, bottomBand + topBand) }
        return if (topBusy && !bottomBusy) HintPlacement.BOTTOM else HintPlacement.TOP
    }

    private const val MIN_POLYGON_POINTS = 3

    /** Occupancy bands of the top / bottom of the viewport for hint placement, as fractions of its height. */
    private const val TOP_HINT_BAND = 0.25f
    private const val BOTTOM_HINT_BAND = 0.55f
}
