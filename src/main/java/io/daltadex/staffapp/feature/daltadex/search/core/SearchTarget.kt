package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Элемент, который ищем. [id] — идентификатор цели.
 * [code] — ожидаемые цифровые символы (таблица — 4 последние цифры, обувь — 3).
 * [listIndex] — позиция в списке. [places] — сколько мест занимает элемент.
 */
data class SearchTarget(
    val id: String,
    val code: String,
    val priority: Int = 0,
    val listIndex: Int,
    val places: Int = 1,
)
