package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchRequest

/**
 * Входные данные одного запуска поиска.
 *
 * @property id идентификатор, по которому идёт поиск.
 * @property entry точка входа, из которой запущен поиск.
 * @property request что искать.
 * @property sectorId сектор, указанный до запуска; по умолчанию null.
 */
data class SearchLaunch(
    val id: String,
    val entry: EntryPoint,
    val request: SearchRequest,
    val sectorId: String? = null,
)
