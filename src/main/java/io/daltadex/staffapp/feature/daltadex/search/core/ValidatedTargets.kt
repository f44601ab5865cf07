package io.daltadex.staffapp.feature.daltadex.search.core

/** Результат валидации targets. */
data class ValidatedTargets(
    val valid: List<SearchTarget>,
    val invalid: List<String>,
)
