package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode

/**
 * Всё, что видит пользователь, — одним иммутабельным снимком.
 */
data class SearchUiState(
    val mode: SearchMode = SearchMode.ORDER,
    val phase: SearchPhase = SearchPhase.Initializing(text(UiMessage.INIT_CAMERA)),
    val previewFrozen: Boolean = false,
    val statusText: UiText? = null,
    val frames: List<FrameBoxUi> = emptyList(),
    val counter: CounterUi? = null,
    val moreCount: Int = 0,
    val moreText: UiText? = null,
    val placesFound: UiText? = null,
    val hint: HintUi? = null,
    val notice: UiText? = null,
    val noNetwork: Boolean = false,
    val torch: TorchUi = TorchUi(available = false, enabled = false, label = text(UiMessage.A11Y_TORCH_OFF)),
    val canPause: Boolean = false,
    val paused: Boolean = false,
    val selection: SelectionUi? = null,
    val results: ResultsPanelUi? = null,
    val onboarding: OnboardingUi? = null,
    val keepScreenOn: Boolean = true,
)
