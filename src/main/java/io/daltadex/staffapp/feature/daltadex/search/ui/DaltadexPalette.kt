/*
 * Defines the app's colors as ARGB Long constants, with alpha in the top byte, and a lookup of
 * named text-on-background pairs built from them; the pairs reference the constants, so editing a
 * constant changes every pair that uses it.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

/** Палитра Daltadex в ARGB; textPairs — пары цвет текста / цвет фона. */
object DaltadexPalette {
    /**
     * Kotlin types a literal above the Int range, such as 0xFF0A0A0A, as Long, which is why every
     * constant is declared Long.
     */
    const val BACKGROUND: Long = 0xFF0A0A0A
    const val SURFACE: Long = 0xFF161616
    const val SURFACE_VARIANT: Long = 0xFF242424

    const val ON_SURFACE: Long = 0xFFFFFFFF
    const val ON_SURFACE_VARIANT: Long = 0xFFB3B3B3
    const val ON_SURFACE_MUTED: Long = 0xFF8A8A8A

    const val PRIMARY: Long = 0xFF00E676
    const val PRIMARY_PRESSED: Long = 0xFF00C853
    const val ON_PRIMARY: Long = 0xFF0A0A0A
    const val PRIMARY_CONTAINER: Long = 0xFF1B5E20
    const val ON_PRIMARY_CONTAINER: Long = 0xFFB9F6CA

    const val SECONDARY_BUTTON: Long = 0xFF2A2A2A

    /**
     * SUCCESS and FRAME_PRIMARY repeat PRIMARY's value as separate constants, so each one must be
     * edited on its own.
     */
    const val SUCCESS: Long = 0xFF00E676
    const val INFO: Long = 0xFF40C4FF
    const val WARNING: Long = 0xFFFFC400
    const val ERROR: Long = 0xFFFF5252

    const val FRAME_PRIMARY: Long = 0xFF00E676
    const val FRAME_SECONDARY: Long = 0xFF00C853
    const val ON_FRAME: Long = 0xFF0A0A0A
    /**
     * Alpha 0xE6 is 230 of 255, about 90 percent opaque; SCRIM uses 0xCC (80 percent) and GLASS
     * uses 0xB3 (about 70 percent).
     */
    const val FRAME_OUTLINE: Long = 0xE6000000

    const val SCRIM: Long = 0xCC000000
    const val GLASS: Long = 0xB30A0A0A
    const val OUTLINE: Long = 0xFF3D3D3D

    /**
     * Keys read text/background, and every pair uses only colors whose alpha is 0xFF.
     */
    val textPairs: Map<String, Pair<Long, Long>> = mapOf(
        "onSurface/surface" to (ON_SURFACE to SURFACE),
        "onSurfaceVariant/surface" to (ON_SURFACE_VARIANT to SURFACE),
        "onSurface/surfaceVariant" to (ON_SURFACE to SURFACE_VARIANT),
        "onSurfaceVariant/surfaceVariant" to (ON_SURFACE_VARIANT to SURFACE_VARIANT),
        "onSurfaceMuted/background" to (ON_SURFACE_MUTED to BACKGROUND),
        "onSurfaceMuted/surface" to (ON_SURFACE_MUTED to SURFACE),
        "onPrimaryContainer/primaryContainer" to (ON_PRIMARY_CONTAINER to PRIMARY_CONTAINER),
        "info/surface" to (INFO to SURFACE),
        "onPrimary/primary" to (ON_PRIMARY to PRIMARY),
        "onSurface/secondaryButton" to (ON_SURFACE to SECONDARY_BUTTON),
        "warning/surface" to (WARNING to SURFACE),
        "error/surface" to (ERROR to SURFACE),
        "success/surface" to (SUCCESS to SURFACE),
        "onFrame/framePrimary" to (ON_FRAME to FRAME_PRIMARY),
        "onFrame/frameSecondary" to (ON_FRAME to FRAME_SECONDARY),
        "primary/background" to (PRIMARY to BACKGROUND),
    )
}
