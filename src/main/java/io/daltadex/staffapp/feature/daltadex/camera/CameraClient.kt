/*
 * Names a camera user by id; the integer priority decides which client may take the camera from
 * another.
 */
package io.daltadex.staffapp.feature.daltadex.camera

data class CameraClient(
    val id: String,
    val priority: Int,
) {
    companion object {
        val BARCODE_SCANNER = CameraClient("mps.barcode_scanner", priority = 0)
        val DALTADEX = CameraClient("daltadex.search", priority = 10)
        /**
         * No priority can be higher than this one.
         */
        val EXTERNAL = CameraClient("system.external", priority = Int.MAX_VALUE)
    }
}
