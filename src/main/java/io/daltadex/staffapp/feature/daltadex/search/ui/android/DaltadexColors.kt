/*
 * Holds the dark palette as fixed Compose Color constants in one object. Composables such as the
 * results panel and the onboarding overlay read them directly for backgrounds, text, buttons,
 * status tints and frame strokes.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.ui.graphics.Color

/**
 * Палитра Daltadex Search (тёмная тема).
 */
object DaltadexColors {
    val background = Color(0xFF0A0A0A)
    val surface = Color(0xFF161616)
    val surfaceVariant = Color(0xFF242424)
    val onSurface = Color(0xFFFFFFFF)
    val onSurfaceVariant = Color(0xFFB3B3B3)
    val onSurfaceMuted = Color(0xFF8A8A8A)
    val outline = Color(0xFF3D3D3D)
    /**
     * The same value is repeated in success and framePrimary, so changing primary alone leaves
     * those two unchanged.
     */
    val primary = Color(0xFF00E676)
    val primaryPressed = Color(0xFF00C853)
    val onPrimary = Color(0xFF0A0A0A)
    val primaryContainer = Color(0xFF1B5E20)
    val onPrimaryContainer = Color(0xFFB9F6CA)
    val secondaryButton = Color(0xFF2A2A2A)
    val warning = Color(0xFFFFC400)
    val error = Color(0xFFFF5252)
    val success = Color(0xFF00E676)
    val info = Color(0xFF40C4FF)
    val scrim = Color(0xCC000000)
    val glass = Color(0xB30A0A0A)
    val framePrimary = Color(0xFF00E676)
    val frameSecondary = Color(0xFF00C853)
    val frameOutline = Color(0xE6000000)
    val onFrame = Color(0xFF0A0A0A)
}
