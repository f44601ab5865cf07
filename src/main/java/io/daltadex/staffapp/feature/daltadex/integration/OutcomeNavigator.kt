/*
 * Turns search-engine callbacks into one SearchOutcome passed to onOutcome. The delivered flag
 * lets only the first taken, finished, regular-search or show-found event through. Permission and
 * settings requests pass straight through. A pause timeout calls onSessionExpired only if nothing
 * has been delivered yet.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchNavigator

/**
 * Переводит события движка поиска в [SearchOutcome]; исход доставляется не более одного раза.
 */
internal class OutcomeNavigator(
    private val mode: SearchMode,
    private val onOutcome: (SearchOutcome) -> Unit,
    private val onRequestCameraPermission: () -> Unit,
    private val onOpenAppSettings: () -> Unit,
    private val onSessionExpired: () -> Unit = {},
) : SearchNavigator {

    private var delivered = false

    override fun onTaken(target: SearchTarget) {
        // In sector mode a take produces no outcome, so a later event such as show-found can still
        // deliver.
        if (mode != SearchMode.SECTOR) deliver(SearchOutcome.Taken(target.id))
    }

    override fun onFinished(reason: FinishReason) {
        if (reason == FinishReason.PAUSE_TIMEOUT) {
            // A pause timeout is not an outcome, so delivered stays unset and a later event can
            // still deliver.
            if (!delivered) onSessionExpired()
        } else {
            deliver(SearchOutcome.Closed(reason))
        }
    }

    override fun onRegularSearch() = deliver(SearchOutcome.RegularSearch)

    override fun onShowFound(targets: List<SearchTarget>) {
        // Duplicate ids collapse and keep first-seen order, so targets a, b, a give [a, b].
        deliver(SearchOutcome.ShowFound(targets.map { it.id }.distinct()))
    }

    override fun requestCameraPermission() = onRequestCameraPermission()

    override fun openAppSettings() = onOpenAppSettings()

    private fun deliver(outcome: SearchOutcome) {
        if (delivered) return
        delivered = true
        onOutcome(outcome)
    }
}
