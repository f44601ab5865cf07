package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Everything the UI needs in one immutable value.
 *
 * [hits] holds the marks with `rank` + `highlighted` assigned by [Prioritizer.arrange]
 * (`taken` is already on [TrackedHit]).
 */
data class FoundSet(
    /**
     * ALL current marks — ranked ones (rank 1..N) and taken ones (rank = 0) in one list.
     */
    val hits: List<TrackedHit>,
    /**
     * Size of the loaded search list. Distinct from the marks: a target can be marked
     * several times, so the mark count is not this number.
     */
    val total: Int,
) {
    /** How many DISTINCT targets are found (their marks dedup by target id). */
    val foundCount: Int get() = hits.map { it.target.id }.distinct().size

    /** How many marks this target has. */
    fun placesFound(targetId: String): Int = hits.count { it.target.id == targetId }

    /** The highlighted marks. */
    val highlighted: List<TrackedHit> get() = hits.filter { it.highlighted }

    /** The overflow counter: visible, still-active, but not highlighted due to the cap. */
    val moreCount: Int get() = hits.count { it.visible && !it.highlighted && !it.taken }

    /** The rank-1 hit, or null if there is none. */
    val primary: TrackedHit? get() = hits.firstOrNull { it.rank == 1 }

    companion object {
        /**
         * Keeps the list size while there are no marks, so the UI can still show a found count of
         * 0 against [total].
         */
        fun empty(total: Int) = FoundSet(hits = emptyList(), total = total)
    }
}
