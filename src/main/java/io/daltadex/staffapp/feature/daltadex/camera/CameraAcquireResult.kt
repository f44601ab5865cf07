/*
 * Result of requesting the camera: a granted lease, or the current holder blocking it.
 */
package io.daltadex.staffapp.feature.daltadex.camera

sealed interface CameraAcquireResult {
    data class Granted(val lease: CameraLease) : CameraAcquireResult
    data class Busy(val holder: CameraClient) : CameraAcquireResult
}
