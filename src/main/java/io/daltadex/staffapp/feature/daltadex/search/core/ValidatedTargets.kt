package io.daltadex.staffapp.feature.daltadex.search.core

/** Результат валидации targets. */
internal data class ValidatedTargets(
    val valid: List<SearchTarget>,
    val invalidIds: List<String>,
)
