/*
 * Carries a float width and height plus a flag for a mirrored preview.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

data class ViewportSize(
    val width: Float,
    val height: Float,
    val previewMirrored: Boolean = false,
)
