package io.daltadex.staffapp.feature.daltadex.mps.shell

import io.daltadex.staffapp.feature.daltadex.integration.MpsNavigation
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexIntegration

/**
 * The shell's cross-feature callbacks as one value instead of a six-long parameter list.
 *
 * [open] and [back] move between pages the shell renders itself; the other callbacks handle what
 * a feature reported or asked for.
 */
internal class AppActions(
    val integration: DaltadexIntegration,
    val open: (Page) -> Unit,
    val back: () -> Unit,
    val onResult: (SearchResult) -> Unit,
    val onNavigate: (MpsNavigation) -> Unit,
    val toast: (ToastMessage) -> Unit,
)
