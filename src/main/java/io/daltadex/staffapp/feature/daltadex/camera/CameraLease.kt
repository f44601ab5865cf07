/*
 * Handle to held camera ownership that can be checked and released.
 */
package io.daltadex.staffapp.feature.daltadex.camera

interface CameraLease {
    val client: CameraClient
    val isActive: Boolean
    fun release()
}
