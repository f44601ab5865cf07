package io.daltadex.staffapp.feature.daltadex.mps.shell

import io.daltadex.staffapp.feature.daltadex.integration.MpsNavigation
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexIntegration

/**
 * Everything a shell screen may use, threaded through one small object.
 * [message] is an optional message id for this session.
 */
class ShellNav(
    val integration: DaltadexIntegration,
    val message: Int?,
    val open: (ShellScreen) -> Unit,
    val onSearch: (MpsNavigation) -> Unit,
    val reinstall: () -> Unit,
)
