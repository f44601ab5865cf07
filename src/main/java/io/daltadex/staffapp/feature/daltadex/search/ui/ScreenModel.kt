/*
 * Holds one immutable snapshot of the search screen's state. Being a data class, it is changed by
 * copying it with new field values rather than by mutation.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import io.daltadex.staffapp.feature.daltadex.search.core.SessionState
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Only mode and targets lack defaults. A fresh model therefore starts in
 * SessionState.Initializing, with every flag false and every optional field null.
 */
data class ScreenModel(
    val mode: SearchMode,
    val targets: List<SearchTarget>,
    val session: SessionState = SessionState.Initializing,
    val slowInit: Boolean = false,
    val frame: FrameGeometry? = null,
    val viewport: ViewportSize? = null,
    val selectedTrackId: Long? = null,
    val hint: ImageHint? = null,
    val notice: UiText? = null,
    val noNetwork: Boolean = false,
    val torchAvailable: Boolean = false,
    val torchOn: Boolean = false,
    val panelExpanded: Boolean = false,
    val onboardingPage: Int? = null,
    val localError: DaltadexError? = null,
    val cameraLostRetry: Boolean = false,
)
