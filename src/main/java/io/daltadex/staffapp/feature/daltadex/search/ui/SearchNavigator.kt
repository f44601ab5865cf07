/*
 * Declares the callbacks the search screen uses to hand off navigation and system requests, such
 * as camera permission or opening app settings.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget

interface SearchNavigator {
    fun onShowFound(targets: List<SearchTarget>)

    fun onTaken(target: SearchTarget)

    fun onRegularSearch()

    fun onFinished(reason: FinishReason)

    fun requestCameraPermission()

    fun openAppSettings()
}
