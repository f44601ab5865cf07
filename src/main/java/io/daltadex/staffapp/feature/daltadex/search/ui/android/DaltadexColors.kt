package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.ui.graphics.Color

/**
 * Палитра Daltadex Search (тёмная тема).
 */
object DaltadexColors {
    val Background = Color(0xFF0A0A0A)
    val Surface = Color(0xFF161616)
    val SurfaceVariant = Color(0xFF242424)
    val OnSurface = Color(0xFFFFFFFF)
    val OnSurfaceVariant = Color(0xFFB3B3B3)
    val OnSurfaceMuted = Color(0xFF8A8A8A)
    val Outline = Color(0xFF3D3D3D)
    /**
     * Primary, Success and FramePrimary share one value.
     */
    val Primary = Color(0xFF00E676)
    val PrimaryPressed = Color(0xFF00C853)
    val OnPrimary = Color(0xFF0A0A0A)
    val PrimaryContainer = Color(0xFF1B5E20)
    val OnPrimaryContainer = Color(0xFFB9F6CA)
    val SecondaryButton = Color(0xFF2A2A2A)
    val Warning = Color(0xFFFFC400)
    val Error = Color(0xFFFF5252)
    val Success = Color(0xFF00E676)
    val Info = Color(0xFF40C4FF)
    /**
     * Colors are ARGB and the top byte is alpha, so 0xCC = 204/255 ≈ 80% opaque. Glass is about
     * 70% and FrameOutline about 90%.
     */
    val Scrim = Color(0xCC000000)
    val Glass = Color(0xB30A0A0A)
    val FramePrimary = Color(0xFF00E676)
    val FrameSecondary = Color(0xFF00C853)
    val FrameOutline = Color(0xE6000000)
    val OnFrame = Color(0xFF0A0A0A)
}
