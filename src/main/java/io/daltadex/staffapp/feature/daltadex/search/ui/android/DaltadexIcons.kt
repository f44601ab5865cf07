package io.daltadex.staffapp.feature.daltadex.search.ui.android

/** Screen call sites reference named glyphs only — [DaltadexLineIcons] supplies the paths. */
object DaltadexIcons {
    val back = DaltadexLineIcons.arrowLeft
    /**
     * Torch reuses the Flash glyph and Warning reuses Alert; each alias is the same ImageVector
     * object.
     */
    val torch = DaltadexLineIcons.flash
    val pause = DaltadexLineIcons.pause
    val play = DaltadexLineIcons.play
    val help = DaltadexLineIcons.help
    val close = DaltadexLineIcons.close
    val check = DaltadexLineIcons.check
    val warning = DaltadexLineIcons.alert
}
