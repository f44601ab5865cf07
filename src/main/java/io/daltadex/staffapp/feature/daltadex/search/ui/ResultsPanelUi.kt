package io.daltadex.staffapp.feature.daltadex.search.ui

/** Панель результатов поиска. */
data class ResultsPanelUi(
    val expanded: Boolean,
    val foundTitle: UiText,
    val notFoundTitle: UiText,
    val found: List<ResultItemUi>,
    val notFound: List<ResultItemUi>,
)
