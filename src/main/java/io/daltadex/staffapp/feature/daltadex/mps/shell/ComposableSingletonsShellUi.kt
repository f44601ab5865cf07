package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared empty row content for row slots that must show nothing.
 */
internal object `ComposableSingletons$ShellUiKt` {
    // Empty row content slot.
    internal val `lambda$2065098155`: @Composable RowScope.() -> Unit = {}
}
