/*
 * Keeps the narrowed target list of a launch: check() filters it by the ids that TargetRefresh
 * reports and returns the new list only when it shrank, otherwise null.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import java.util.concurrent.CancellationException

class TargetUpdates(
    private val launch: SearchLaunch,
    private val refresh: TargetRefresh,
) {
    private var current: List<SearchTarget> = launch.request.targets

    suspend fun check(): List<SearchTarget>? {
        val actualIds = try {
            refresh.refresh(launch)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }?.targets()?.mapTo(HashSet(), SearchTarget::id)

        val next = actualIds
            ?.let { ids -> current.filter { it.id in ids } }
            ?: return null
        if (next == current) return null

        current = next
        return next
    }
}
