/*
 * Torch control state; SearchUiState's default is unavailable, off, with the torch-off label.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

data class TorchUi(
    val available: Boolean,
    val enabled: Boolean,
    val label: UiText,
)
