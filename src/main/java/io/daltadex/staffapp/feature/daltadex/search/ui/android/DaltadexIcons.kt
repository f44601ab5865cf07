package io.daltadex.staffapp.feature.daltadex.search.ui.android

/** Screen call sites reference named glyphs only — [DaltadexLineIcons] supplies the paths. */
object DaltadexIcons {
    val Back = DaltadexLineIcons.ArrowLeft
    /**
     * Torch reuses the Flash glyph and Warning reuses Alert; each alias is the same ImageVector
     * object.
     */
    val Torch = DaltadexLineIcons.Flash
    val Pause = DaltadexLineIcons.Pause
    val Play = DaltadexLineIcons.Play
    val Help = DaltadexLineIcons.Help
    val Close = DaltadexLineIcons.Close
    val Check = DaltadexLineIcons.Check
    val Warning = DaltadexLineIcons.Alert
}
