/*
 * Maps a SearchResult to an MpsNavigation. It first records the launch id in a bounded set of
 * handled launches, so a repeated result yields StayOnSource. Taken and ShowFound outcomes count
 * only for ids the launch requested. The freshness check can turn a valid take into
 * TargetsUpdated.
 */
package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Превращает результат поиска в навигационное действие; повторные результаты
 * одного и того же запуска оставляют экран на месте.
 */
class OutcomeRouter(
    private val freshness: TargetFreshness = TargetFreshness { _, _ -> true },
) {
    private val handled = LinkedHashSet<String>()

    fun route(result: SearchResult): MpsNavigation {
        val launch = result.launch
        // The launch is marked before the outcome is inspected, so even a result routed to
        // StayOnSource uses up its launch id.
        if (!markHandled(launch.id)) return MpsNavigation.StayOnSource

        val requestedIds = launch.request.targets.map { it.id }.toSet()
        return when (val outcome = result.outcome) {
            is SearchOutcome.Taken -> when {
                outcome.targetId !in requestedIds -> MpsNavigation.StayOnSource
                !freshness.isActual(launch.entry, outcome.targetId) -> MpsNavigation.TargetsUpdated
                launch.entry.takeAction == TakeAction.OPEN_ORDER_INFO ->
                    MpsNavigation.OpenOrderInfo(outcome.targetId)
                else -> MpsNavigation.StayOnSource
            }

            is SearchOutcome.ShowFound -> {
                // Ids that were not requested are dropped; if none remain, or the launch has no
                // sector, the screen stays.
                val targetIds = outcome.targetIds.filter { it in requestedIds }.distinct()
                val sectorId = launch.sectorId
                if (sectorId != null && targetIds.isNotEmpty()) {
                    MpsNavigation.OpenFoundInSector(sectorId, targetIds)
                } else {
                    MpsNavigation.StayOnSource
                }
            }

            SearchOutcome.RegularSearch -> MpsNavigation.OpenRegularSearch
            is SearchOutcome.Closed -> MpsNavigation.StayOnSource
        }
    }

    // Помнит не больше MAX_REMEMBERED последних запусков, вытесняя самый старый.
    private fun markHandled(launchId: String): Boolean {
        val added = handled.add(launchId)
        // A LinkedHashSet iterates in insertion order, so first() is the oldest id and the 65th
        // new launch evicts it. Re-adding an existing id does not refresh its position.
        if (added && handled.size > MAX_REMEMBERED) {
            handled.remove(handled.first())
        }
        return added
    }

    private companion object {
        const val MAX_REMEMBERED = 64
    }
}
