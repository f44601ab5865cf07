/*
 * Contract for pausing with a reason and resuming; currentPause exposes the active reason and is
 * nullable.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason

interface PauseControl {
    val currentPause: PauseReason?
    fun pause(reason: PauseReason)
    fun resume()
}
