package io.daltadex.staffapp.feature.daltadex.search.core

/** Режим поиска. */
enum class SearchMode { ORDER, SECTOR, SHOES }
