package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Возвращает только допустимые нормализованные цели для режима [mode].
 */
fun validSearchTargets(
    targets: List<SearchTarget>,
    mode: SearchMode,
): List<SearchTarget> = TargetValidator.validate(targets, mode).valid
