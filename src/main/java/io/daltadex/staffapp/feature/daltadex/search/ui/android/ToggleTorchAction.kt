/*
 * Wraps SearchScreenActions.toggleTorch in a function object so the torch toggle can be passed as
 * a () -> Unit callback.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions

private class ToggleTorchAction(
    private val actions: SearchScreenActions,
) : () -> Unit {
    override fun invoke() = actions.toggleTorch()
}
