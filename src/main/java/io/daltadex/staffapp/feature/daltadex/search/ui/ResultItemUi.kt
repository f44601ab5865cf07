package io.daltadex.staffapp.feature.daltadex.search.ui

/** Один элемент списка результатов. */
data class ResultItemUi(
    val targetId: String,
    val code: UiText,
    val number: Int?,
    val trackId: Long?,
    val placesFound: UiText?,
    /** Предупреждение о похожих. */
    val similarWarning: UiText?,
    val taken: Boolean,
)
