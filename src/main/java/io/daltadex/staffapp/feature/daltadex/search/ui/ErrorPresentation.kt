package io.daltadex.staffapp.feature.daltadex.search.ui

/** Представление ошибки: вид, текст, код для плашки и действия экрана ошибки. */
data class ErrorPresentation(
    val kind: ErrorKind,
    val message: UiText?,
    val code: String,
    val actions: List<UiAction>,
)
