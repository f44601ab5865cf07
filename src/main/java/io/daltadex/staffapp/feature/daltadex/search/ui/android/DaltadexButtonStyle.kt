package io.daltadex.staffapp.feature.daltadex.search.ui.android

/** Стили кнопок. */
enum class DaltadexButtonStyle { Primary, Tonal, Outlined }
