/*
 * Ways a search session ends: one target taken, found targets to show, closed with a reason, or
 * regular search.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason

sealed interface SearchOutcome {
    data class Taken(val targetId: String) : SearchOutcome
    data class ShowFound(val targetIds: List<String>) : SearchOutcome
    data class Closed(val reason: FinishReason) : SearchOutcome
    data object RegularSearch : SearchOutcome
}
