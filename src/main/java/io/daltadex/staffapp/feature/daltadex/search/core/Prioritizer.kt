package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Order rules for hits:
 *
 *  1. [SearchTarget.priority] of the hit's target (higher first), then [SearchTarget.listIndex];
 *  2. older first-seen timestamp;
 *  3. [TrackedHit.trackId] as the final tiebreaker.
 *
 * At most [maxHighlights] visible hits are highlighted.
 */
class Prioritizer(
    private val maxHighlights: Int,
) {

    /**
     * Fills in rank and highlight: non-taken hits get rank 1..N in [HIT_ORDER], and the first
     * [maxHighlights] visible ones among them are highlighted. Taken hits follow, sorted the
     * same way, with rank 0 and no highlight.
     */
    fun arrange(hits: List<TrackedHit>): List<TrackedHit> {
        val (taken, active) = hits.partition { it.taken }
        // Invisible hits still get a rank but do not use up a highlight slot.
        var shown = 0
        // Rank counts invisible hits too, so highlighted ranks can skip. With maxHighlights = 2
        // and rank 1 invisible, ranks 2 and 3 are highlighted and rank 4 is not. A cap of 0 or
        // less highlights nothing.
        val ranked = active.sortedWith(HIT_ORDER).mapIndexed { index, hit ->
            val highlighted = hit.visible && shown < maxHighlights
            if (highlighted) shown++
            hit.copy(rank = index + 1, highlighted = highlighted)
        }
        // Taken hits always come after all active ones, so the rank-1 lookup in [FoundSet.primary]
        // never lands on a taken hit.
        return ranked + taken.sortedWith(HIT_ORDER).map { it.copy(rank = 0, highlighted = false) }
    }

    /**
     * The best hit: visible ones first, then highest confidence, then nearest to the frame
     * center, then lowest track id. Returned with rank 1, highlighted if visible; null for
     * an empty list.
     */
    fun best(
        hits: List<TrackedHit>,
    ): TrackedHit? {
        // false sorts before true, so visible hits win. This ignores target priority and
        // [HIT_ORDER] entirely.
        val comparator = compareBy<TrackedHit> { !it.visible }
            .thenByDescending { it.confidence }
            .thenBy { it.polygon.centroid().distanceTo(FRAME_CENTER) }
            .thenBy { it.trackId }
        val best = hits.minWithOrNull(comparator)
        // The copy carries rank 1 even when the input hit had another rank. Taken state is kept
        // unchanged.
        return best?.let { it.copy(rank = 1, highlighted = it.visible) }
    }

    companion object {
        /** Order of list targets: higher [SearchTarget.priority] first, then [SearchTarget.listIndex]. */
        val TARGET_ORDER: Comparator<SearchTarget> =
            compareByDescending<SearchTarget> { it.priority }.thenBy { it.listIndex }

        /** Order of hits: by their target ([TARGET_ORDER]), then first-seen time, then track id. */
        val HIT_ORDER: Comparator<TrackedHit> = compareBy<TrackedHit, SearchTarget>(TARGET_ORDER) { it.target }
            .thenBy { it.firstSeenMs }
            .thenBy { it.trackId }
    }
}
