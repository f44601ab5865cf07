package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Результат сессии — интеграция решает, что с ним делать: обычная выдача по
 * цели, регулярный поиск со списком найденного или просто закрытие.
 */
data class SearchResult(val launch: SearchLaunch, val outcome: SearchOutcome)
