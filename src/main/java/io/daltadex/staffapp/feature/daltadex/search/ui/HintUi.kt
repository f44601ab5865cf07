package io.daltadex.staffapp.feature.daltadex.search.ui

/**
 * Подсказка, готовая к рендеру: что показать, где и есть ли кнопка фонарика
 * ([torchAction]).
 */
data class HintUi(
    val hint: ImageHint,
    val message: UiText,
    val placement: HintPlacement,
    val torchAction: Boolean,
)
