/*
 * Groups bundled font resources into two Compose font families, a display family and a body
 * family, each with its weights mapped to specific font files.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import io.daltadex.staffapp.feature.daltadex.search.ui.R

object DaltadexFonts {
    val display = FontFamily(
        Font(R.font.daltadex_unbounded_semibold, FontWeight.SemiBold),
        Font(R.font.daltadex_unbounded_bold, FontWeight.Bold),
        Font(R.font.daltadex_unbounded_extrabold, FontWeight.ExtraBold),
    )

    /**
     * Normal and Medium both point at the same medium resource, so text asking for the default
     * Normal weight renders with the medium face.
     */
    val body = FontFamily(
        Font(R.font.daltadex_manrope_medium, FontWeight.Normal),
        Font(R.font.daltadex_manrope_medium, FontWeight.Medium),
        Font(R.font.daltadex_manrope_semibold, FontWeight.SemiBold),
        Font(R.font.daltadex_manrope_bold, FontWeight.Bold),
        Font(R.font.daltadex_manrope_extrabold, FontWeight.ExtraBold),
    )
}
