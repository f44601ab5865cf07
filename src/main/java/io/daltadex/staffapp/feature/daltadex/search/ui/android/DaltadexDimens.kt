/*
 * Holds the shared Compose dp sizes for touch targets, buttons, screen padding, frame strokes and
 * glow, rank badges and tap slop.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.ui.unit.dp

object DaltadexDimens {
    val minTouch = 48.dp
    val button = 56.dp
    val buttonLarge = 64.dp
    val iconButton = 56.dp

    val screenPadding = 20.dp

    val framePrimaryStroke = 4.dp
    val frameStroke = 3.dp
    val frameGlow = 14.dp
    val frameOutlineExtra = 2.dp

    val rankBadge = 32.dp

    val tapSlop = 24.dp
}
