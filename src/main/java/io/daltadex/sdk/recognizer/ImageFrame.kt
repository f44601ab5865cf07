package io.daltadex.sdk.recognizer

/**
 * Camera frame without platform objects: size, orientation ([rotationDegrees], [mirrored]),
 * pixel format, an optional region of interest [roi] and the pixel [buffer].
 */
public data class ImageFrame(
    val timestampNs: Long,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val mirrored: Boolean,
    val pixelFormat: PixelFormat,
    val roi: NormalizedRect? = null,
    val buffer: FrameBuffer,
) {
    /** Width after applying [rotationDegrees]. */
    val orientedWidth: Int get() = if (rotationDegrees % 180 == 0) width else height

    /** Height after applying [rotationDegrees]. */
    val orientedHeight: Int get() = if (rotationDegrees % 180 == 0) height else width
}
