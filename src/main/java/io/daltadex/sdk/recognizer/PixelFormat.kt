/*
 * Lists the pixel layouts an ImageFrame can declare for its buffer.
 */
package io.daltadex.sdk.recognizer

public enum class PixelFormat {
    YUV_420_888,
    YUV_420_BIPLANAR,
    RGBA_8888,
    BGRA_8888,

    /** Platform-private frame handle. */
    PLATFORM_PRIVATE,
}
