package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.ui.unit.dp

object DaltadexDimens {
    /**
     * 48dp matches the Material minimum touch target size.
     */
    val MinTouch = 48.dp
    val Button = 56.dp
    val ButtonLarge = 64.dp
    val IconButton = 56.dp

    val ScreenPadding = 20.dp

    val FramePrimaryStroke = 4.dp
    val FrameStroke = 3.dp
    val FrameGlow = 14.dp
    val FrameOutlineExtra = 2.dp

    val RankBadge = 32.dp

    val TapSlop = 24.dp
}
