package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.FoundSet
import io.daltadex.staffapp.feature.daltadex.search.core.SessionState

/**
 * `FoundSet` сессии, если она у состояния есть (Searching/Found/Paused/
 * NotFound); для остальных состояний — `null`.
 */
fun SessionState.foundSet(): FoundSet? = when (this) {
    is SessionState.Searching -> found
    is SessionState.Found -> found
    is SessionState.Paused -> found
    is SessionState.NotFound -> found
    else -> null
}

/** Function form of [SessionState.foundSet]. */
@JvmName("foundSetOf")
fun foundSet(state: SessionState): FoundSet? = state.foundSet()
