package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Display, headline and title styles use the display font; the rest use the body font.
private val DaltadexTypography = Typography(
    displaySmall = TextStyle(fontFamily = DaltadexFonts.display, fontWeight = FontWeight.ExtraBold, fontSize = 44.sp),
    headlineMedium = TextStyle(fontFamily = DaltadexFonts.display, fontWeight = FontWeight.Bold, fontSize = 28.sp),
    headlineSmall = TextStyle(fontFamily = DaltadexFonts.display, fontWeight = FontWeight.Bold, fontSize = 24.sp),
    titleLarge = TextStyle(fontFamily = DaltadexFonts.display, fontWeight = FontWeight.SemiBold, fontSize = 20.sp),
    titleMedium = TextStyle(fontFamily = DaltadexFonts.display, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
    titleSmall = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.Bold, fontSize = 15.sp),
    bodyLarge = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
    bodyMedium = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.Medium, fontSize = 15.sp),
    bodySmall = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.Medium, fontSize = 13.sp),
    labelLarge = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.Bold, fontSize = 17.sp),
    labelMedium = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp),
    labelSmall = TextStyle(fontFamily = DaltadexFonts.body, fontWeight = FontWeight.Bold, fontSize = 12.sp),
)

/**
 * Always dark, because the scheme comes from darkColorScheme whatever the system setting is.
 * Styles not set in DaltadexTypography, such as displayLarge and headlineLarge, keep the Material
 * defaults rather than the display font.
 */
@Composable
fun DaltadexTheme(content: @Composable () -> Unit) {
    // Secondary containers reuse the primary container pair, outlineVariant reuses surfaceVariant
    // and onBackground reuses onSurface. Changing one of those DaltadexColors values therefore moves
    // several roles at once. Roles not listed keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = DaltadexColors.primary,
            onPrimary = DaltadexColors.onPrimary,
            primaryContainer = DaltadexColors.primaryContainer,
            onPrimaryContainer = DaltadexColors.onPrimaryContainer,
            secondaryContainer = DaltadexColors.primaryContainer,
            onSecondaryContainer = DaltadexColors.onPrimaryContainer,
            background = DaltadexColors.background,
            onBackground = DaltadexColors.onSurface,
            surface = DaltadexColors.surface,
            onSurface = DaltadexColors.onSurface,
            surfaceVariant = DaltadexColors.surfaceVariant,
            onSurfaceVariant = DaltadexColors.onSurfaceVariant,
            error = DaltadexColors.error,
            outline = DaltadexColors.outline,
            outlineVariant = DaltadexColors.surfaceVariant,
        ),
        typography = DaltadexTypography,
        content = content,
    )
}

/** Theme for camera screens; currently the same as [DaltadexTheme]. */
@Composable
fun DaltadexCameraTheme(content: @Composable () -> Unit) = DaltadexTheme(content)
