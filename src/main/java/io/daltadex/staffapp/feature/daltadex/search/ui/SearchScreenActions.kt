/*
 * Callbacks the search screen invokes for user input and layout changes; onViewportChanged passes
 * the preview size and whether the preview is mirrored.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint

interface SearchScreenActions {
    fun onAction(action: UiAction)
    fun onBack()
    fun onViewportChanged(width: Float, height: Float, previewMirrored: Boolean)
    fun onTap(point: ViewPoint)
    fun onboardingNext()
    fun completeOnboarding()
    fun togglePause()
    fun toggleTorch()
    fun openHelp()
    fun showFound()
    fun togglePanel()
    fun selectTrack(trackId: Long?)
}
