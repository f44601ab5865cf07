package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Запрос на поиск.
 *
 * @param origin происхождение запроса.
 */
data class SearchRequest(val mode: SearchMode, val targets: List<SearchTarget>, val origin: String)
