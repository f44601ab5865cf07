/*
 * Passes each track id, null included, straight to SearchScreenActions.selectTrack, so the actions
 * object can serve as a (Long?) -> Unit callback.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions

private class SelectTrackAction(
    private val actions: SearchScreenActions,
) : (Long?) -> Unit {
    override fun invoke(trackId: Long?) = actions.selectTrack(trackId)
}
