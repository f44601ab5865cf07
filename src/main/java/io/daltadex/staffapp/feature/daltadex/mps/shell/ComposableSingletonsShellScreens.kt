package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.runtime.Composable

/**
 * Shared no-op content for slots that require a composable but show nothing.
 */
internal object `ComposableSingletons$ShellScreensKt` {
    // Empty content slot.
    internal val `lambda$-1279747682`: @Composable () -> Unit = {}
}
