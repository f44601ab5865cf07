/*
 * Shared shell colors, mostly opaque near-black greys, plus one faint translucent tint.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.ui.graphics.Color

internal object ShellColors {
    val Card = Color(0xFF121212)
    val CardBorder = Color(0xFF2E2E2E)
    /**
     * Alpha byte 0x0F is 15/255, about 6 percent opacity, so the content underneath shows through.
     */
    val SelectedCard = Color(0x0F00E678)
    val Field = Color(0xFF1A1A1A)
}
