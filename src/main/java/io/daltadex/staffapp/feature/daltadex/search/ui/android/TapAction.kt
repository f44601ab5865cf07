/*
 * Forwards each tapped ViewPoint unchanged to SearchScreenActions.onTap, so the actions object can
 * be passed wherever a (ViewPoint) -> Unit callback is expected.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions

private class TapAction(
    private val actions: SearchScreenActions,
) : (ViewPoint) -> Unit {
    override fun invoke(point: ViewPoint) = actions.onTap(point)
}
