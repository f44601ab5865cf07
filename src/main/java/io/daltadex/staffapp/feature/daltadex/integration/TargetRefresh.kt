package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Re-reads the search target of a running launch. Return `null` when there is
 * nothing new; return the current [SearchSubject] with an updated target list
 * to narrow the running search.
 */
fun interface TargetRefresh {
    suspend fun refresh(launch: SearchLaunch): SearchSubject?

    companion object {
        // Refresh that always reports no change, so TargetUpdates.check returns null and the
        // running search keeps its original targets.
        val NONE: TargetRefresh = TargetRefresh { null }
    }
}
