/*
 * Compose DisposableEffect result that clears the view's keepScreenOn flag when the effect leaves
 * composition or restarts on new keys.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {

    override fun dispose() {
        view.keepScreenOn = false
    }
}
