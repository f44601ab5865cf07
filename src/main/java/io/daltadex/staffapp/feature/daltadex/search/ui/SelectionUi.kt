package io.daltadex.staffapp.feature.daltadex.search.ui

/** Выбор цели для подтверждения. */
data class SelectionUi(
    val trackId: Long,
    val targetId: String,
    val code: UiText,
    val number: Int,
    val placeLabel: UiText?,
    val placesFound: UiText?,
    val similarWarning: UiText?,
    val actions: List<UiAction>,
)
