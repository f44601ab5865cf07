package io.daltadex.staffapp.feature.daltadex.search.ui

/** Счётчик «найдено X из Y» для нескольких целей и режима SECTOR. */
data class CounterUi(
    val found: Int,
    val total: Int,
    val text: UiText,
    val flashing: Boolean,
) {
    /** Counter and its show-found button act only once something is found: 0 of 5 has nothing to show. */
    val enabled: Boolean get() = found > 0
}
