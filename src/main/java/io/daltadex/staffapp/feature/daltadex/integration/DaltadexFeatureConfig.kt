package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode

/**
 * Host visibility settings. [enabled] =false =module completely invisible
 * (kill-switch of the entire feature); [modes] =modes the host allows
 * (subset of [SearchMode.entries]).
 */
data class DaltadexFeatureConfig(
    val enabled: Boolean = true,
    val modes: Set<SearchMode> = SearchMode.entries.toSet(),
)
