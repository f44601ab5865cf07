/*
 * Models the screen's phases as a sealed hierarchy, so an exhaustive when must handle every case.
 * Searching alone carries no data.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/** Top-level screen phases. */
sealed interface SearchPhase {
    data object Searching : SearchPhase
    data class Found(val frozen: Boolean) : SearchPhase
    data class NotFound(val timeouts: Int, val checklist: List<UiText>, val actions: List<UiAction>) : SearchPhase
    data class Paused(val reason: PauseReason, val message: UiText?, val retryAvailable: Boolean) : SearchPhase
    /**
     * Keeps the underlying error next to its display message, a separate string code and the
     * actions offered.
     */
    data class Error(val error: DaltadexError, val message: UiText, val code: String, val actions: List<UiAction>) : SearchPhase
    data class Finished(val reason: FinishReason) : SearchPhase
    data class Initializing(val message: UiText) : SearchPhase
}
